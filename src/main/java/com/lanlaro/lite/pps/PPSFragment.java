package com.lanlaro.lite.pps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaro.lite.R;

/**
 * One page of a presentation.The title, subtitle, image and content are set here.
 */
public final class PPSFragment extends Fragment {
    private View contentView = null;
    private String title = "???";
    private String subtitle = "???";
    private String imageKey = "???";
    private String content = "???";

    /**
     * Static constructor
     */
    public static PPSFragment newInstance(String title, String subtitle, String content, String imageKey) {
        // Values live only in fields, not in arguments, so a page rebuilt from saved state gets
        // them back only through the keys written in onSaveInstanceState(Bundle).
        PPSFragment f = new PPSFragment();

        f.title = title;
        f.subtitle = subtitle;
        f.content = content;
        f.imageKey = imageKey;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout defined for this fragment
        contentView = inflater.inflate(
                R.layout.pps_fragment, container, false);
        ImageView imageView = ((ImageView)contentView.findViewById(R.id.imagepps));
        // An imageKey that matches none of these keys leaves whatever image the layout sets.
        if (this.imageKey.equals("icon")){
        	imageView.setImageResource(R.drawable.big_icon);
        }
        if (this.imageKey.equals("w1")){
        	imageView.setImageResource(R.drawable.welcome1);
        }
        if (this.imageKey.equals("w2")){
        	imageView.setImageResource(R.drawable.welcome2);
        }
        if (this.imageKey.equals("w3")){
        	imageView.setImageResource(R.drawable.welcome3);
        }
        ((TextView)contentView.findViewById(R.id.titulopps)).setText(this.title);
        ((TextView)contentView.findViewById(R.id.textpps)).setText(this.content);


        return contentView;
    }
    /**
     * Retrieving the restored information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title, content and image are restored together, but only when the content key is
        // present; subtitle is never saved.
        if (savedInstanceState != null && savedInstanceState.containsKey("PPSFragment:Content")) {
            this.content = savedInstanceState.getString("PPSFragment:Content");
            this.imageKey = savedInstanceState.getString("PPSFragment:img");
            this.title = savedInstanceState.getString("PPSFragment:title");
        }
    }
    /**
     * Save some state to be restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate(Bundle).
        outState.putString("PPSFragment:Content", this.content);
        outState.putString("PPSFragment:img", this.imageKey);
        outState.putString("PPSFragment:title", this.title);
    }
}
