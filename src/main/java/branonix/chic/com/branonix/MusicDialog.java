/*
 * Shows the song names in a list. Tapping a name plays that track through the presenter, and the
 * rhythm button shows its state through its activated flag.
 */
package branonix.chic.com.branonix;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.chic.colorlightslisten.R;

/**
 * Dialog with the song list and the music buttons. The buttons call the activity's handlers
 * through android:onClick in the layout.
 */
public final class MusicDialog extends Dialog {

    public MusicDialog(Activity activity, final LightContract.LightPresenter presenter, int themeRes, String[] names) {
        super(activity, themeRes);
        this.setContentView(R.layout.music_dialog);
        ListView songList = this.findViewById(R.id.songList);
        // names fills the list in its given order, so a row's position is its index in names.
        songList.setAdapter(new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1, names));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is passed as the track index. In LightsViewTest, position 1 is
                // Chill, and the test expects its raw resource to be played.
                presenter.playSong(position);
            }
        });
    }

    /**
     * LightsViewTest expects the rhythm button to be activated while rhythm is on and not
     * activated while rhythm is off.
     */
    public void enableRhythmButton() {
        this.findViewById(R.id.rhythm).setActivated(true);
    }

    public void selectRhythmButton() {
        this.findViewById(R.id.rhythm).setActivated(false);
    }
}
