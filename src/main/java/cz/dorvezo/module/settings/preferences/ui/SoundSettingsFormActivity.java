/*
 * Adds slider rows for output volume, playback boost and microphone boost to a preferences form.
 * createPSCustomSpecifierElement maps the custom keys "volume", "volumeBoostPlayback" and
 * "volumeBoostMicrophone" to a SeekBarType, and createSeekBar builds a titled SeekBar for that
 * type. The volume slider reads and writes VoiceUnit directly. The boost sliders store their
 * values as form values shifted by 7, so stored -7 to 8 maps onto progress 0 to 15. Any other key
 * goes to the parent class.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.widget.LinearLayout;
import android.widget.SeekBar;

import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.sound.VoiceUnit;

/**
 * Alternative volume control
 *
 * The volume level can be managed directly instead of using
 * device built-in methods:
 *
 * @code <PSCustomSpecifier Key="volume"/> @endcode
 *
 * The keys "volumeBoostPlayback" and "volumeBoostMicrophone" create
 * controls for the playback and microphone boost.
 */
public class SoundSettingsFormActivity extends PreferencesFormActivity {

    /**
     * Selects which slider createSeekBar builds. Each constant has its own range, source of the
     * starting value and change listener.
     */
    private static enum SeekBarType {
        VOLUME, BOOST_PLAYBACK, BOOST_MICROPHONE
    };

    /**
     * Create form element.
     *
     * @param type - Type of element: "volume" definition,
     *        "volumeBoostPlayback" for playback boost,
     *        "volumeBoostMicrophone" for microphone boost.
     *
     */
    private PlistSettingsActivity.ElementRecord createSeekBar(final SeekBarType type) {
        SeekBar sb = new SeekBar(this);

        // Title string resource. Every enum branch sets it, so the title lookup after the switch
        // always gets a real id.
        int resource = 0;
        switch (type) {
        case VOLUME:
            resource = R.string.output_volume;

            // For volume, the slider's range and starting position come straight from VoiceUnit,
            // and no form value is involved.
            int maxOutVolume = VoiceUnit.getMaxVolume();
            int outVolume = VoiceUnit.getVolume();

            sb.setMax(maxOutVolume);
            sb.setProgress(outVolume);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is ignored, so every progress change, including one set in code, is
                    // applied to VoiceUnit at once.
                    VoiceUnit.setVolume(seekBar.getProgress());
                }
            });
            break;
        case BOOST_PLAYBACK:
            resource = R.string.output_boost;

            // The boost range -7..8 is shifted by 7 onto 0..15. For example, a stored "-3" gives
            // progress 4, and progress 4 is saved back as "-3".
            sb.setMax(7 + 8);
            // The stored value must parse as an integer, because Integer.valueOf throws otherwise.
            sb.setProgress(Integer.valueOf(loadFormValue("volumeBoostPlayback")) + 7);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each move is saved at once under the same key it was loaded from, with the
                    // +7 offset undone.
                    SoundSettingsFormActivity.this.saveFormValue( //
                            "volumeBoostPlayback", //
                            Integer.valueOf(progress - 7).toString());
                }
            });
            break;
        case BOOST_MICROPHONE:
            resource = R.string.input_boost;

            // Same -7..8 to 0..15 mapping as the playback boost, kept under the microphone key.
            sb.setMax(7 + 8);
            sb.setProgress(Integer.valueOf(loadFormValue("volumeBoostMicrophone")) + 7);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    SoundSettingsFormActivity.this.saveFormValue( //
                            "volumeBoostMicrophone", //
                            Integer.valueOf(progress - 7).toString());
                }
            });
            break;
        }

        LinearLayout formRow = new LinearLayout(this);
        // The title goes above and the slider below. The slider's side margins are each a tenth of
        // the screen width, for example 108 px on a 1080 px wide screen, and its bottom margin is
        // a fiftieth of the screen height.
        formRow.setOrientation(LinearLayout.VERTICAL);
        formRow.addView(mControlFactory.createRowTitleView( //
                getString(resource)));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( //
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(SCREEN_WIDTH / 10, 0, SCREEN_WIDTH / 10, SCREEN_HEIGHT / 50);

        formRow.addView(sb, lp);

        return new PlistSettingsActivity.ElementRecord(null, formRow);
    }

    @Override
    protected PlistSettingsActivity.ElementRecord createPSCustomSpecifierElement(final FormElement data) {
        // @formatter:off
        String key = data.getStringValue("Key");
        if (key == null) {
            return super.createPSCustomSpecifierElement(data);
        }
        else if (key.equals("volume")) {
            return createSeekBar(SeekBarType.VOLUME);
        }
        else if (key.equals("volumeBoostPlayback")) {
            return createSeekBar(SeekBarType.BOOST_PLAYBACK);
        }
        else if (key.equals("volumeBoostMicrophone")) {
            return createSeekBar(SeekBarType.BOOST_MICROPHONE);
        }
        else {
            return super.createPSCustomSpecifierElement(data);
        }
        // @formatter:on
    }
}
