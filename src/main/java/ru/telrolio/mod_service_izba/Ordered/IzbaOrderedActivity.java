/*
 * Subclass of OrderedActivity whose only change is to install IzbaOrderedView as its view layer.
 */
package ru.telrolio.mod_service_izba.Ordered;

import ru.telrolio.mod_service.Ordered.OrderedActivity;

public class IzbaOrderedActivity extends OrderedActivity {
    @Override
    protected void setViewLayer() {
        ViewLayer = new IzbaOrderedView(this);
    }
}
