// Stand-in (stubs/): the ViewBinding library is not served here; this is the one member the
// project's binding classes implement, written from their use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
