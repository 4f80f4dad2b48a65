package cz.dorvezo.module.quickdial.ui;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cz.dorvezo.components.CropImageComponent;
import cz.dorvezo.components.ScaledImageView;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Activity to crop the image.
 * The resulting crop parameters are passed in the extras to the callee.
 */
public class CropImageActivity extends SoftphoneActivity
{
    /**
     * Input extra - image file
     */
    public static final String INTENT_EXTRA_IMAGE = "INTENT_EXTRA_IMAGE";
    /**
     * Input extra: image URI.
     * Takes precedence over INTENT_EXTRA_IMAGE.
     */
    public static final String INTENT_EXTRA_URI = "INTENT_EXTRA_URI";
    /**
     * Result extra - crop image x coordinate
     */
    public static final String INTENT_EXTRA_CROP_X = "INTENT_EXTRA_CROP_X";
    /**
     * Result extra - crop image y coordinate
     */
    public static final String INTENT_EXTRA_CROP_Y = "INTENT_EXTRA_CROP_Y";
    /**
     * Result extra - crop image width
     */
    public static final String INTENT_EXTRA_CROP_WIDTH = "INTENT_EXTRA_CROP_WIDTH";
    /**
     * Result extra - last scale of the image shown on the screen for cropping.
     */
    public static final String INTENT_EXTRA_SCALE_RATIO = "INTENT_EXTRA_SCALE_RATIO";
    private CropImageComponent mCrop;
    private ScaledImageView mScaledImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The default result is cancelled, so leaving through the cancel button, the back key path
        // not being reached, or missing extras all report RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, null);

        setContentView(R.layout.crop_image);

        final Bundle extras = getIntent().getExtras();
        // Without extras no image is loaded and neither button gets a listener.
        if (extras != null)
        {
            mCrop = (CropImageComponent) findViewById(R.id.crop_image_crop);
            mScaledImage = (ScaledImageView) findViewById(R.id.crop_image_img);
            // The URI param takes precedence over the image file.
            Uri uri = (Uri)extras.getParcelable(INTENT_EXTRA_URI);
            if(uri != null) {
                mScaledImage.setBitmapUri(uri);
            } else {
                mScaledImage.setBitmapFile(extras.getString(INTENT_EXTRA_IMAGE));
            }
            mCrop.setScaledImageView(mScaledImage);
            findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            findViewById(R.id.crop_image_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The OK button uses the same path as the back key, so both return the crop
                    // result.
                    onBackKeyDown();
                }
            });
        }
    }

    /**
     * Builds the crop result from the on-screen crop frame and finishes with RESULT_OK. Only x, y
     * and width are returned; no height is put in the result.
     */
    protected boolean onBackKeyDown()
    {
        // use the crop component to determine crop position and size
        Point topLeft = new Point();
        topLeft.x = mCrop.getCropX();
        topLeft.y = mCrop.getCropY();
        // The right edge is transformed separately so the width is measured in image coordinates.
        // For example, screen x 100 and 300 mapped to 50 and 150 give width 100, not 200.
        Point topRight = new Point();
        topRight.x = topLeft.x + mCrop.getCropWidth();
        topRight.y = topLeft.y;
        // transform on-screen coordinates to real image coordinates
        mScaledImage.transformScreenToScaledImage(topLeft);
        mScaledImage.transformScreenToScaledImage(topRight);

        Intent result = new Intent();

        result.putExtra(INTENT_EXTRA_CROP_WIDTH, topRight.x - topLeft.x);
        result.putExtra(INTENT_EXTRA_CROP_X, topLeft.x);
        result.putExtra(INTENT_EXTRA_CROP_Y, topLeft.y);
        // The caller gets the scale that was used for display along with the mapped coordinates.
        result.putExtra(INTENT_EXTRA_SCALE_RATIO, mScaledImage.getLastImageScale());

        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press counts; auto-repeat events for a held key do not send the result
        // again.
        if(keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0)
        {
            onBackKeyDown();
            return false;
        }
        return false;
    }
}
