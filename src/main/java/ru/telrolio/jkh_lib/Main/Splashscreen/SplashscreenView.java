/*
 * Builds the splash greeting: setBackgound picks the background and greeting by hour, setName
 * appends the user's name, and greeting animates the text into place.
 */
package ru.telrolio.jkh_lib.Main.Splashscreen;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

class SplashscreenView extends BaseViewLayer {

    String greeting = "Доброе утро";

    SplashscreenView(ActivitySubjectArea activityContext) {
        super(activityContext);
    }

    /**
     * Hours 11–17 use back2 with the afternoon greeting, 18–23 and 0–5 use back3 with the evening
     * greeting, and 6–10 keep the layout background and morning default; at 14:00 back2 is chosen.
     */
    void setBackgound(){
        View view = MainView_2.findViewById(R.id.base_lay);
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        if(hours>=11 && hours<18){
            view.setBackgroundResource(R.drawable.back2);
            greeting = "Добрый день";
        }else if(hours>=18 || hours<6){
            view.setBackgroundResource(R.drawable.back3);
            greeting = "Добрый вечер";
        }
        TextView txt = MainView_2.findViewById(R.id.txt_greet);
        txt.setText(greeting);
    }

    void greeting(){
        View view = MainView_2.findViewById(R.id.txt_greet);
        // Both calls drive the same view animator, so the slide and the fade run together over one
        // second.
        view.animate().translationY(0).setDuration(1000);
        view.animate().alpha(1).setDuration(1000);
    }

    void setName(String name){
        // An empty name leaves the greeting set by setBackgound unchanged.
        if(name != null && !name.equals("")) {
            TextView textView = MainView_2.findViewById(R.id.txt_greet);
            textView.setText(greeting + ", " + name + "!");
        }
    }
}
