/*
 * Maps an order's status text to a colour and an icon resource by substring checks. The
 * constructor sets the defaults, the new colour and the unknown icon, which stay when status is
 * null or matches nothing. getStatusVisual runs the checks in a fixed order, a later match
 * overrides an earlier one, and it returns this so the call can be chained after the constructor.
 */
package ru.telrolio.mod_service.Ordered;

import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;

class StatusVisual {
    int color_2;
    int img;

    StatusVisual() {
        color_2 = R.color.color_serv_status_new;
        img = R.drawable.ic_serv_stat_unknown;
    }

    StatusVisual getStatusVisual(ServOrder o) {

        if (o.status != null
            && o.status.contains("ыполн")) {
            color_2 = R.color.color_serv_status_done;
            img = R.drawable.ic_serv_stat_done;
        }
        if (o.status != null
            && (o.status.contains("тклон")
            || o.status.contains("тмене"))) {
            color_2 = R.color.color_serv_status_cansel;
            img = R.drawable.ic_serv_stat_cans;
        }
        if (o.status != null
            && (o.status.contains("работ"))
        ) {
            color_2 = R.color.color_serv_status_work;
            img = R.drawable.ic_serv_stat_work;
        }
        // These last two checks change only the icon and keep whatever colour an earlier check
        // set. A status matching both "работ" and "инят" gets the work colour with the get icon.
        if (o.status != null
            && (o.status.contains("инят"))) {
            img = R.drawable.ic_serv_stat_get;
        }
        if (o.status != null
            && (o.status.contains("овая") || o.status.contains("овый"))) {
            img = R.drawable.ic_serv_stat_new;
        }

        return this;
    }
}
