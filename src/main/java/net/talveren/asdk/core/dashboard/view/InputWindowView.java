/*
 * Builds and shows a profile-thumbnail input box inside this frame. Setters store the
 * configuration, setUp inflates the mood or comment layout from it and wires click handlers, and
 * show loads the thumbnail and makes the view visible. The mNeedSetUp flag enforces the call
 * order: show fails until setUp has run, and hide clears the content and sets the flag again, so
 * each show after a hide needs a fresh setUp. Taps on the text area and thumbnail are forwarded to
 * the registered listener together with the stored callback string.
 */
package net.talveren.asdk.core.dashboard.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.cache.ImageFetcher;

public class InputWindowView extends FrameLayout{


    private static final String TAG = InputWindowView.class.getSimpleName();
    /**
     * True until setUp completes and again after hide; show returns false while it is set.
     */
    private volatile boolean mNeedSetUp = true;
    /**
     * Only the exact value "mood" picks the mood layout; any other value, including null, picks
     * the comment layout.
     */
    private String mType = "mood";
    /**
     * Read when a tap happens, not in setUp, so changing it later takes effect without another
     * setUp.
     */
    String mCallback;
    boolean mEnable = true;
    private String mPlaceHolder;
    private String mProfileImageUrl;

    OnInputEventListener mOnInputEventListener = null;
    private boolean mShowPhotoIcon = false;
    private boolean mShowSpotIcon = false;
    /**
     * Square thumbnail size in pixels, computed in setUp; it stays 0 until then.
     */
    private int mImageSize = 0;


    private static final int THUMBNAIL_SIZE_MOOD = 160;
    private static final int THUMBNAIL_SIZE_COMMENT = 160;




    public InputWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputWindowView(Context context) {
        super(context);
    }

    /**
     * Removes the child found under the content-layout id and resets the flag, so the next show
     * fails until setUp runs again.
     */
    public void hide(){
        GLog.d(TAG,"hide");
        mNeedSetUp = true;
        LinearLayout layout =(LinearLayout) findViewById(RR.id("gree_dashboard_content_layout"));
        removeView(layout);
        setVisibility(View.GONE);
    }



    public boolean needSetUp(){
        return mNeedSetUp;
    }



    public InputWindowView setCallback( String callback){
        mCallback = callback;
        return this;
    }

    public InputWindowView setEnable(boolean enable){
        mEnable = enable;
        return this;
    }  
    
    
    public void setOnInputEventListener(OnInputEventListener onInputEventListener){
        mOnInputEventListener = onInputEventListener;
    }




    public InputWindowView setPlaceHolder(String placeHolder){
        mPlaceHolder = placeHolder;
        return this;
    }

    public InputWindowView setProfileImageUrl(String profileImageUrl){
        mProfileImageUrl = profileImageUrl;
        return this;
    }


    public InputWindowView setShowPhotoIcon(boolean showPhotoIcon){
        mShowPhotoIcon = showPhotoIcon;
        return this;
    }

    public InputWindowView setShowSpotIcon(boolean showSpotIcon){
        mShowSpotIcon = showSpotIcon;
        return this;
	}
	
    public InputWindowView setType(String type){
        mType = type;
        return this;
    }

    /**
     * Reads the type, placeholder and icon flags when called, so those setters must come first. It
     * adds a new layout each time, so calling it twice without hide leaves two layouts in the
     * frame.
     */
    public InputWindowView setUp() {


        LayoutInflater inflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll;
        if("mood".equals(mType)){
            ll = (LinearLayout)inflater.inflate(RR.layout("gree_dashboard_input_mood_layout"), null);

        } else{
            ll = (LinearLayout)inflater.inflate(RR.layout("gree_dashboard_input_comment_layout"), null);
        }

        WindowManager wm =(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if("mood".equals(mType)){
        }
        // Converts 144 dp to pixels; for example, density 2.0 gives 288 and density 1.5 gives 216.
        mImageSize = (int) (144 * metrics.density);


        // A null or empty placeholder keeps the layout's own text.
        if(!TextUtils.isEmpty(mPlaceHolder)){
            ((TextView)ll.findViewById(RR.id("gree_dashboard_mood_post_placeholder"))).setText(mPlaceHolder);
        }

        ImageView camera = (ImageView)ll.findViewById(RR.id("gree_dashboard_mood_post_icon_camera"));
        if(mShowPhotoIcon){
            camera.setVisibility(View.VISIBLE);
        }else{
            camera.setVisibility(View.GONE);
        }
        ImageView location = (ImageView)ll.findViewById(RR.id("gree_dashboard_mood_post_icon_location"));
        if(mShowSpotIcon){
            location.setVisibility(View.VISIBLE);
        } else{
            location.setVisibility(View.GONE);
        }

        // The enable flag is only passed on to the listener; a tap does nothing when no listener
        // is set.
        ll.findViewById(RR.id("gree_dashboard_mood_post_text_area")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnInputEventListener != null){
                    mOnInputEventListener.onInputWindowClick(mCallback, mEnable);
                }
            }
        });
        
        ll.findViewById(RR.id("gree_dashboard_input_window_user_thumbnail")).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(mOnInputEventListener != null){
                    mOnInputEventListener.onThumbnailClick(mCallback);
                }
            }
        });

        // The layout is attached only after its views are configured and wired.
        addView(ll);



        mNeedSetUp = false;
        GLog.d(TAG,"setup : " + toString());
        return this;
    }


    /**
     * show input window
     * @return false if setUp has not been called
     */
    public boolean show() {


        if(mNeedSetUp){
            GLog.e(TAG,"need to call setup");
            return false;
        }

        ImageView thumbnail 
            =(ImageView) findViewById(RR.id("gree_dashboard_input_window_user_thumbnail"));
        // The default image is set synchronously before the fetch, so a previous user's picture is
        // not shown while the new one loads.
        thumbnail.setImageBitmap(
                BitmapFactory.decodeResource(
                        getResources(), RR.drawable("gree_notification_user_default")));

        // The fetch uses the same default drawable as its fallback and requests a square of
        // mImageSize pixels.
        Injector.getInstance(ImageFetcher.class).loadImage(
            mProfileImageUrl, 
            thumbnail, 
            RR.drawable("gree_notification_user_default"),
            mImageSize,
            mImageSize
        );


        setVisibility(View.VISIBLE);


        GLog.d(TAG,"show");
        return true;

    }

    /**
     * Receives taps from the window; both methods get the callback string set through setCallback.
     */
    public interface OnInputEventListener{
        public void onInputWindowClick(String callback,boolean enable);
        public void onThumbnailClick(String callback);
    }
}
