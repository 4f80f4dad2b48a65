package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

public class SipLogJumperDialogActivity extends SoftphoneActivity
{
    /** Int. Contains number of all characters to move*/
    public static final String INTENT_EXTRA_ALL_CHARACTERS = "INTENT_EXTRA_ALL_CHARACTERS";

    /** Int. Contains number of position of characters to move*/
    public static final String INTENT_EXTRA_POS_CHARACTERS = "INTENT_EXTRA_POS_CHARACTERS";

    /** Bar contains number of characters to edit*/
    SeekBar mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_log_jumper);

        // fill button with click
        Button ok = (Button) findViewById(R.id.sip_log_mover_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intentResult = new Intent();
                intentResult.putExtra(INTENT_EXTRA_POS_CHARACTERS,
                                      mSeekBar.getProgress());
                // The caller checks only for a data intent, not this result code.
                setResult(RESULT_CANCELED, intentResult);
                finish();
            }
        });

        // fill all characters and position of characters
        Bundle extras = this.getIntent().getExtras();
        final int all = extras.getInt(INTENT_EXTRA_ALL_CHARACTERS);
        final int pos = extras.getInt(INTENT_EXTRA_POS_CHARACTERS);
        mSeekBar = (SeekBar) findViewById(R.id.sip_log_mover_seek_bar);
        // The range and start position come from the caller's scroll size and offset.
        mSeekBar.setMax(all);
        mSeekBar.setProgress(pos);
        // If OK is never pressed, no data intent is returned, so the caller does not scroll.
        setResult(pos);

    }
}
