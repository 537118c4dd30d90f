/*
 * Subclass of OrderedView that adds nothing and only passes the activity to the parent
 * constructor.
 */
package ru.telrolio.mod_service_izba.Ordered;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.mod_service.Ordered.OrderedView;

public class IzbaOrderedView extends OrderedView {
    public IzbaOrderedView(ActivitySubjectArea Context) {
        super(Context);
    }
}
