package ch.ireport.app.views;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Headless fragment through which a select input starts its pick list and receives the result,
 * since a view cannot. The support library adds only public static fragment classes, so the
 * inputs hand their result handling in as a listener.
 */
public class AuxiliaryFragment extends Fragment {

    public interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    protected OnResultListener listener;

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
