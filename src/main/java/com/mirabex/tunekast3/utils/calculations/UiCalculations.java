/*
 * Scales layout sizes designed for a base screen to the current screen and writes them into views'
 * layout params. Initialize reads the base and screen sizes and derives the scale ratios, then
 * createCaculations fills a SparseArray keyed by resource id with UiCalculation objects, each
 * caching its values as soon as it is built and before it is stored. Callers read a cached number
 * with get, or apply a calculation's values to a view with one of the setup methods; an unknown id
 * logs an error and gives DEFAULT_SIZE or changes nothing. Many calculations read earlier ones
 * through get, so the order of registration is a dependency order. Static helpers convert between
 * px and dp, read float resources, and compute an ad banner size that is persisted in the default
 * SharedPreferences.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.vector.Vector2f;
import com.mirabex.tunekast3.utils.vector.Vector2i;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Singleton scope under the injector means one shared instance; because the constructor runs
 * Initialize, that instance is ready for get and setup as soon as it is injected.
 */
@Singleton
public class UiCalculations {
	/**
	 * Pixel tolerance for comparing a scaled width with the screen width; a difference above it is
	 * logged and the screen width is used instead.
	 */
	public final static float delta = 0.0001f;
	/**
	 * Returned by get when no calculation is registered for an id, so a dependent value computed
	 * from it starts from -1, e.g. a label height of -1 minus its margin.
	 */
	public static final int DEFAULT_SIZE = -1;
	/**
	 * Preference keys: SharedPreferences stores the string values, which for the volume button
	 * pair differ from the constant names, so code reading raw keys must use the values.
	 */
	public static final String SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_WIDTH = "SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_WIDTH";
	public static final String SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_HEIGHT = "SHARED_CURRENT_PLAYING_PLAYER_STATION_BUTTON_HEIGHT";
	/**
	 * Written and removed together by getOrCalcAdViewSizes, which treats the pair as cached only
	 * when both keys are present.
	 */
	public static final String SHARED_MAIN_SCREEN_AD_WIDTH = "SHARED_MAIN_SCREEN_AD_WIDTH";
	public static final String SHARED_MAIN_SCREEN_AD_HEIGHT = "SHARED_MAIN_SCREEN_AD_HEIGHT";
	public static final String SHARED_RADIO_PLAYER_VOLUME_BUTTON_WIDTH = "SHARED_CURRENT_PLAYING_PLAYER_VOLUME_BUTTON_WIDTH";
	public static final String SHARED_RADIO_PLAYER_VOLUME_BUTTON_HEIGHT = "SHARED_CURRENT_PLAYING_PLAYER_VOLUME_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_BACKGROUND_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN";


    /**
     * Reference layout size in pixels from the base_width and base_height resources; every
     * dimension passed to the scaling methods is measured against this base screen.
     */
    private float baseWidth;
    private float baseHeight;

    /**
     * Actual screen size, taken from the stored SHARED_SCREEN_* preferences when present and
     * otherwise from the display metrics.
     */
    private float screenWidth;
    private float screenHeight;

    /**
     * widthRatio is base over screen and invWidthRatio screen over base; scaledWidth multiplies by
     * the inverse, and fitSize compares the ratios with 1 to choose an axis. Example: base 720 and
     * screen 1080 give widthRatio 0.667 and invWidthRatio 1.5.
     */
    private float widthRatio;
    private float invWidthRatio;
    private float heightRatio;
    private float invHeightRatio;

    private Context context;
    private Resources res;
    private SharedPreferences prefs;
    
    /**
     * Calculations keyed by resource id; rebuilt on every Initialize, and a later put with the
     * same id replaces the earlier entry.
     */
    private SparseArray<UiCalculation> calculations;

    /**
     * Reset to the screen height on each Initialize; setRootLayoutHeight overrides it only until
     * the next Initialize.
     */
    private int rootLayoutHeight;
    private int mainScreenAdBanerSize = 0;

    /**
     * These defaults hold only until Initialize, which replaces them with the
     * vertical_ui_cell_padding resources cast to int, dropping any fraction.
     */
    private int verticalUiViewPaddingWidth = 5;
    private int verticalUiViewPaddingHeight = 3;
    


    /**
     * Returns a screen-wide ad size with the PageMaster's ad aspect ratio, taking the stored pair
     * from preferences unless force is set. A null PageMaster or a blank ad width or height
     * returns null, so callers must handle a null result.
     */
    public static Vector2i getOrCalcAdViewSizes(PageMaster pageMaster, Context context, boolean force)
    {
    	Vector2i result = null;
    	
    	if (pageMaster == null || TextUtils.isEmpty(pageMaster.getAdWidth()) || TextUtils.isEmpty(pageMaster.getAdHeight()))
    	{    		
    		// Removing both keys means a later non-forced call cannot return a size for an ad that
    		// no longer has dimensions.
    		PreferenceManager.getDefaultSharedPreferences(context).
    		edit().remove(SHARED_MAIN_SCREEN_AD_WIDTH).remove(SHARED_MAIN_SCREEN_AD_HEIGHT).commit();
    		return result;
    	}

		boolean needCalculate = false;
		
		if (force)
		{
			needCalculate = true;
		}
		else
		{
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);			
			// A missing key on either axis triggers a recompute, so the result always holds a
			// width and a height from the same pass.
			if (!p.contains(SHARED_MAIN_SCREEN_AD_WIDTH) || !p.contains(SHARED_MAIN_SCREEN_AD_HEIGHT)) {
				needCalculate = true; 
			}
			else
			{
				// Stored values are returned as they are even if the PageMaster's ad dimensions
				// have since changed; only force or a blank PageMaster refreshes them.
				int adWidth = p.getInt(SHARED_MAIN_SCREEN_AD_WIDTH, 0);
				int adHeight = p.getInt(SHARED_MAIN_SCREEN_AD_HEIGHT, 0);
				result = new Vector2i(adWidth, adHeight);
			}						
		}
		
		if (needCalculate) 
		{
			// Integer.valueOf throws NumberFormatException for text that is not a whole number;
			// the values are widened to float so the ratio keeps its fraction.
			float width = Integer.valueOf(pageMaster.getAdWidth());
			float height = Integer.valueOf(pageMaster.getAdHeight());
			float ratio = width / height;
						
			// The ad takes the full display width and its height follows the ratio. Example:
			// 320x50 gives ratio 6.4; on a 1080 px display 1080 / 6.4 = 168.75, truncated to 168.
			// A height of "0" makes the ratio infinite and the height 0; a width of "0" makes the
			// ratio 0, and the infinite quotient casts to Integer.MAX_VALUE.
			int adWidth = context.getResources().getDisplayMetrics().widthPixels;
			int adHeight = (int) (adWidth / ratio);			
						
	    	result = new Vector2i(adWidth, adHeight);
	    	
	    	// commit writes synchronously, so a later non-forced call in the same process finds
	    	// the pair.
	    	PreferenceManager.getDefaultSharedPreferences(context).
			edit().putInt(SHARED_MAIN_SCREEN_AD_WIDTH, adWidth).putInt(SHARED_MAIN_SCREEN_AD_HEIGHT, adHeight).commit();
		}
    	
    	return result;
    }
    
	/**
	 * Forces the ad size to be recomputed from the current PageMaster and display width and stored
	 * again; the returned size is discarded.
	 */
	public static void preCalculateAll(Context context, PageMaster pageMaster) {
		getOrCalcAdViewSizes(pageMaster, context, true);		
	}

	/**
	 * Divides by the display density: at density 2.0, 100 px become 50 dp. dpToPx below is the
	 * inverse.
	 */
	public static float pxToDp(float px, Context context)
	{
		float d = context.getResources().getDisplayMetrics().density;
		return px / d;
	}
	
	public static float dpToPx(float dp, Context context)
	{
	    // Get the screen's density scale
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return dp * scale;
	}
	
    /**
     * One TypedValue shared by every getFloat call; calls are serialized by locking on this
     * object.
     */
    private static TypedValue tempValue = new TypedValue();    
	public static float getFloat(Context context, int id) {
    	
    	if (tempValue == null) {
    		tempValue = new TypedValue();
    	}
    	
    	// Loading the value and reading its float under the same lock keeps another thread from
    	// overwriting tempValue in between. With resolveRefs false a reference is not followed,
    	// and getFloat reads the raw data as a float, which only gives a meaningful number for
    	// float-typed resources.
    	synchronized(tempValue) {    		    		
    		context.getResources().getValue(id, tempValue, false);
    		return tempValue.getFloat();
    	}
    }
    
	 /**
	  * Returns dimen * deviceWidth / deviceHeight. Example: for 1080x1920 the ratio is 1.778 and
	  * 100 becomes 56.25. A deviceWidth of 0 makes the ratio infinite and the result 0.
	  */
	 public static float getScaledWidth(float dimen, float deviceWidth,
			float deviceHeight) {
		 
		 float ratio = deviceHeight/deviceWidth;
		 
		 return dimen / ratio;
	}

	@Inject
    public UiCalculations(Context context)
    {    	
    	// prefs is set here and set again inside Initialize.
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	Initialize(context);
    }

    /**
     * Can be called again to rebuild everything: it reloads resources and the screen size,
     * recomputes the ratios, clears the map and reruns createCaculations, so every cached value
     * reflects the new context. The fields must be assigned before createCaculations, because the
     * calculations read them while caching.
     */
    public void Initialize(Context context)
    {
    	this.context = context;
        res = context.getResources();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        baseWidth = res.getDimension(R.dimen.base_width);
        baseHeight = res.getDimension(R.dimen.base_height);

        // Stored SHARED_SCREEN_* values take precedence over the display metrics, so a stored size
        // changes every scaled result.
        screenWidth = prefs.getInt("SHARED_SCREEN_WIDTH", res.getDisplayMetrics().widthPixels);
        screenHeight = prefs.getInt("SHARED_SCREEN_HEIGHT", res.getDisplayMetrics().heightPixels);

        rootLayoutHeight = (int)screenHeight;

        // Example: base 720x1280 and screen 1080x1920 give both ratios 0.667 and both inverses
        // 1.5. A zero screen or base size makes the matching ratio infinite.
        widthRatio = baseWidth / screenWidth;
        invWidthRatio = screenWidth / baseWidth;
        heightRatio = baseHeight / screenHeight;
        invHeightRatio = screenHeight / baseHeight;  	
        
        verticalUiViewPaddingWidth = (int) res.getDimension(R.dimen.vertical_ui_cell_padding_width);
        verticalUiViewPaddingHeight = (int) res.getDimension(R.dimen.vertical_ui_cell_padding_height);
        
        // Clearing keeps the same SparseArray instance rather than allocating a new one.
        if (calculations != null) {
        	calculations.clear();
        } else {
        	calculations = new SparseArray<UiCalculation>();
        }

        createCaculations();   
    }

    public int getVerticalUiViewPaddingWidth() {
		return verticalUiViewPaddingWidth;
	}

	public int getVerticalUiViewPaddingHeight() {
		return verticalUiViewPaddingHeight;
	}

	/**
	 * Returns null for an id that was never registered; get and the setup methods check for this.
	 */
	public UiCalculation getCalculation(int sourceId) {
		return calculations.get(sourceId);
	}

    public int getRootLayoutHeight() {
        return rootLayoutHeight;
    }

    public void setRootLayoutHeight(int rootLayoutHeight) {
        this.rootLayoutHeight = rootLayoutHeight;
    }

    public Context getContext() {
        return this.context;
    }

    public float getbaseWidth()
    {
        return this.baseWidth;
    }

    public float getBaseHeight()
    {
        return this.baseHeight;
    }

    /**
     * The float screen size is truncated to int, so calculations using these getters work in whole
     * pixels.
     */
    public int getScreenHeight()
    {
        return (int)screenHeight;
    }

    public int getScreenWidth()
    {
        return (int)screenWidth;
    }

    public int getMainScreenAdBanerSize() {
        return mainScreenAdBanerSize;
    }

    public void setMainScreenAdBanerSize(int mainScreenAdBanerSize) {
        this.mainScreenAdBanerSize = mainScreenAdBanerSize;
    }

    /**
     * getDimension gives a float pixel value for the current density; dimenInPixels uses
     * getDimensionPixelSize, which rounds to an int and keeps a non-zero size at least one pixel.
     */
    public float dimen(int id)
    {
        return res.getDimension(id);
    }

    public int dimenInPixels(int id) {
        return res.getDimensionPixelSize(id);
    }


    /**
     * Scales a base-layout pixel value along one axis: with invWidthRatio 1.5, 40 becomes 60.
     * Width and height scale independently, so shapes stretch when the screen aspect differs from
     * the base aspect.
     */
    public float scaledWidth(float dimen)
    {
        return dimen * invWidthRatio;
    }

    public float scaledHeight(float dimen)
    {
        return dimen * invHeightRatio;
    }

    /**
     * Reads a dimension resource and scales it along one axis, like scaledWidth and scaledHeight.
     */
    public float scaledWidthDimen(int dimenId)
    {
        return dimen(dimenId) * invWidthRatio;
    }
    
    public float scaledHeightDimen(int dimenId)
    {
        return dimen(dimenId) * invHeightRatio;
    }

    /**
     * Scales width and height by a single factor so the aspect is kept, writing into result. In
     * every branch except widthRatio exactly 1 the smaller of invWidthRatio and invHeightRatio is
     * used, so the element fits both axes; at exactly 1 the width factor is used.
     */
    public void fitSize(float width, float height, Vector2f result) {
    	 if (widthRatio < 1.0f)
         {
             if (heightRatio < 1.0f)
             {
                 // Screen larger than base on both axes. Example: 1080x1920 against 720x1280 ties
                 // at 0.667, so the width factor 1.5 turns 100x50 into 150x75; against 1080x1600,
                 // heightRatio 0.8 is larger, so the height factor 1.25 gives 125x62.5.
                 if (heightRatio <= widthRatio) {
                     result.x = width * invWidthRatio;
                     result.y = width * invWidthRatio * height / width;
                 }
                 else
                 {
                     result.y = height * invHeightRatio;
                     result.x = height * invHeightRatio * width / height;
                 }
             }
             else
             {
                 // Screen wider than base but not taller: the height factor, at most 1, is the
                 // smaller one.
                 result.y = height * invHeightRatio;
                 result.x = height * invHeightRatio * width / height;
             }
         }
         else if (widthRatio > 1.0f)
         {
             // Screen narrower than base: whichever axis has the larger ratio has the smaller
             // inverse and sets the scale.
             if (heightRatio < widthRatio)
             {
                 result.x = width * invWidthRatio;
                 result.y = width * invWidthRatio * height / width;
             }
             else
             {
                 result.y = height * invHeightRatio;
                 result.x = height * invHeightRatio * width / height;
             }
         }
         else
         {
             // Width factor 1 regardless of height. The y formula divides by width, so a zero
             // width yields NaN here and in the branches above.
             result.x = width * invWidthRatio;
             result.y = width * invWidthRatio * height / width;
         }
    }

    /**
     * Reads a cached value by type; an unregistered id is logged and gives DEFAULT_SIZE.
     * Calculations call this on other ids while caching, so a dependency must be registered before
     * its dependent or the dependent uses -1.
     */
    public int get(int elementResourceId, CalculationTypes param)
    {
        int result = DEFAULT_SIZE;
        
        UiCalculation calc = getCalculation(elementResourceId);
        if (calc == null) {
            LogFactory.get().e(UiCalculations.class, "Get: Required but not found for resourceId : " + elementResourceId);
        } else {
        	result = calc.get(param, this);
        }    	

        return result;
    }

    /**
     * Applies the calculation's cached values to the given view. The id only selects the
     * calculation, so one calculation can size any number of views.
     */
    public void setup(int elementResourceId, View view)
    {
    	UiCalculation calc = getCalculation(elementResourceId);

        if (calc == null) {
        	LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + elementResourceId);
        } else {
        	calc.setupView(view, this);
        }
    }

    /**
     * Passes extra call-time values through to the calculation's setupViewWithParams.
     */
    public void setupWithParams(int elementResourceId, View view, Object... params)
    {
    	UiCalculation calc = getCalculation(elementResourceId);

        if (calc == null) {
        	LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + elementResourceId);
        } else {
        	calc.setupViewWithParams(view, this, params);
        }
    }

    /**
     * Finds the view by the same id in the activity, so this only suits calculations whose key is
     * also a view id in that activity's layout; findViewById returns null when the view is absent,
     * and that null is passed to setupView.
     */
    public void setup(int id, Activity activity)
    {
    	UiCalculation calc = getCalculation(id);

        if (calc == null) {
        	LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + id);
        } else {
        	calc.setupView(activity.findViewById(id), this);
        }
    }
    
    /**
     * The view is fetched from the container by the same id before the calculation is looked up.
     */
    public void setup(int id, ViewContainer container) {
    	View view = container.getView(id);
    	UiCalculation calc = getCalculation(id);

        if (calc == null) {
        	LogFactory.get().e(UiCalculations.class, "Setup: Required but not found for resourceId : " + id);
        } else {
        	calc.setupView(view, this);
        }
	}

    /**
     * Call order is dependency order: player sizes first, since the main button, station image,
     * coach images and ad background read main_player; main button before station image; station
     * image before the volume controls, which read its center. Synchronized on this instance.
     */
    public synchronized void createCaculations() 
    {    	
        calcPlayerSize();
        calcMainButton();
        calcStationImage();
        calcMenuButton();
        calcBottomVolumeControlsButton();
        calcMainMenu();
        calcCoachImages();
        calcVerticalUi();
        calcAudioRecorderUi();
        calcCarModeOverlay();
        calcPodcastPlayer();
        calcTestingUtils();
    }

	public void calcPlayerSize() {
    	int id = R.id.main_player;
    	UiCalculation calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				float baseWidth = dimen(R.dimen.n_player_width);
				float baseHeight = dimen(R.dimen.n_player_height);
				
				// The player is expected to span the screen, so a scaled width that differs from
				// screenWidth by more than delta is logged and replaced. Height keeps the base
				// aspect: base 360x80 with width 1080 gives 240.
				float width = helper.scaledWidth(baseWidth);				
				if (Math.abs(width - screenWidth) > UiCalculations.delta) 
				{					
					LogFactory.get().e(UiCalculations.class, "Incorrect player size calculation! wait=" + screenWidth + ", have=" + width);
					width = screenWidth;
				}
				
				float height = (width * baseHeight) / baseWidth;
				
				put(CalculationTypes.Width, width);
				put(CalculationTypes.Height, height);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);				
			}
		};
		// Each calculation caches immediately, before it is stored, so any get it makes sees only
		// ids registered earlier.
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.ui_player_bottom_layout_size;
		calc = new UiCalculation(id) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Fitted on one factor, then the width is clamped to the screen width like the
				// player; the height stays as fitted.
				Vector2f size = new Vector2f();				
				
				float width = dimen(R.dimen.n_player_width);
				float height = dimen(R.dimen.n_player_volume_panel_height);				 
				
				helper.fitSize(width, height, size);
				
				if (Math.abs(size.x - screenWidth) > UiCalculations.delta) 
				{					
					LogFactory.get().e(UiCalculations.class, "Incorrect volume control panel size calculation! wait=" + screenWidth + ", have=" + size.x);
					size.x = screenWidth;
				}
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.verticalLayout;
		// Both methods are empty, so get and setup with this id find an entry and do nothing
		// instead of logging a missing id.
		calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.admarvel_view_layout_background;
		// Nothing is cached; setupView reads the player height at setup time, so the bottom margin
		// follows the current cached player height.
		calc = new UiCalculation(id) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				
				int playerHeight = helper.get(R.id.main_player, CalculationTypes.Height);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();				
				params.bottomMargin = playerHeight;
			}				
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.currentMasterNowPlayingTextView;
		calc = new UiCalculation(id) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Only the height is scaled, on the height axis; the width is left to the layout.
				float height = dimen(R.dimen.n_vertical_now_playing_height);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = getCached(CalculationTypes.Height);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);		
	}
    
    public void calcMainButton()
    {
    	int id = R.id.ui_player_button_size;
    	UiCalculation calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Square button whose side is the player height minus twice the vertical margin,
				// in base pixels, scaled by the height factor. Example: 80 - 2 * 8 = 64, times 1.5
				// gives 96.
				float basePlayerHeight = dimen(R.dimen.n_player_height);
				float baseTopMargin = dimen(R.dimen.n_player_main_button_vertival_margin);
				float bodyRadius = basePlayerHeight - (baseTopMargin*2f);
				float result = scaledHeight(bodyRadius);
				put(CalculationTypes.Width, result);
				put(CalculationTypes.Height, result);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.ui_player_button_label_size;
		calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Square label: the button height (an int from get) minus the scaled label margin,
				// e.g. 96 - 6 = 90.
				float baseLabelMargin = dimen(R.dimen.n_player_main_button_label_margin);
				float margin = scaledHeight(baseLabelMargin);
				
				float labelHeight = helper.get(R.id.ui_player_button_size, CalculationTypes.Height);
				float result = labelHeight - margin;
				
				put(CalculationTypes.Width, result);
				put(CalculationTypes.Height, result);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.ui_player_top_controls_margin;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Centers the label vertically in the player with integer division: (240 - 90) / 2
				// = 75. Both values come through get, so both ids must already be registered.
				int playerHeight = helper.get(R.id.main_player, CalculationTypes.Height);
				int playerButtonLabelHeight = helper.get(R.id.ui_player_button_label_size, CalculationTypes.Height);
				
				int topControlsMarin = (playerHeight - playerButtonLabelHeight)/2;
				
				put(CalculationTypes.TopMargin, topControlsMarin);
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.ui_player_top_buffering_margin;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Top margin is 45% of the button height. Dividing the scaled pixel font size by
				// scaledDensity turns it into sp, the unit setTextSize(float) takes: 36 px at 3.0
				// becomes 12 sp.
				float labelMarin = helper.get(R.id.ui_player_button_size, CalculationTypes.Height) * 0.45f;
				float fontSize = scaledHeightDimen(R.dimen.n_player_buffering_text_size);				
				fontSize /= context.getResources().getDisplayMetrics().scaledDensity;
				
				// horizontal offset of the label relative to the button width
				float ffCenterOffcet = 0.033529412f;
				ffCenterOffcet *= helper.get(R.id.ui_player_button_size, CalculationTypes.Width);
				
				put(CalculationTypes.TopMargin, labelMarin);
				put(CalculationTypes.Height, fontSize);
				put(CalculationTypes.LeftMargin, ffCenterOffcet);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.topMargin = getCached(CalculationTypes.TopMargin);
								
				float ffCenterOffset = getCached(CalculationTypes.LeftMargin);
								
				// A MeasureSpec of 0 is UNSPECIFIED, so the measured width is the label's natural
				// width at its current text and text size; setTextSize at the end runs after this
				// measurement.
				view.measure(0, 0);			
				
				float labelWidth = view.getMeasuredWidth();			
								
				float buttonSize = helper.get(R.id.ui_player_button_size, CalculationTypes.Width);
				
				// Centers the label over the button, then shifts it left by the cached offset:
				// button 200, label 60, offset 6.7 gives 100 - 30 - 6.7 = 63.3, stored as 63.
				float toCenterOffset = buttonSize/2 - labelWidth/2;
								
				float resultMargin = toCenterOffset - ffCenterOffset;
																
				params.leftMargin = (int) resultMargin;
				
				((TextView) view).setTextSize(getCached(CalculationTypes.Height));
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.ui_player_buffering_percent_size;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Copies the buffering label's top margin and font size so both labels line up;
				// relies on ui_player_top_buffering_margin being registered just before.
				float labelMarin = helper.get(R.id.ui_player_top_buffering_margin, CalculationTypes.TopMargin);				
				float fontSize = helper.get(R.id.ui_player_top_buffering_margin, CalculationTypes.Height);				
								
				put(CalculationTypes.TopMargin, labelMarin);
				put(CalculationTypes.Height, fontSize);							
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();				
				params.topMargin = getCached(CalculationTypes.TopMargin);
				((TextView) view).setTextSize(getCached(CalculationTypes.Height));
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
	}
	
	public void calcStationImage() {
		UiCalculation calc;
		
		int id = R.id.ui_player_center_of_station_image;
		calc = new UiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Horizontal center of the space beside the main button, in integer math: player
				// 1080 and button 200 give 540 - 100 = 440, then 220. Other calculations use it as
				// the station image center and as the anchor for the volume controls.
				int playerWidth = helper.get(R.id.main_player, CalculationTypes.Width);
				int mainButtonWidth = helper.get(R.id.ui_player_button_size, CalculationTypes.Width);
				int spaceForStation = playerWidth/2 - mainButtonWidth/2;
				
				int center = spaceForStation / 2;				   						
				
				put(CalculationTypes.Width, center);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.station_image_view;
		calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();				
				
				// The space is rebuilt by doubling the truncated center, so an odd space such as
				// 441 becomes 440.
				float spaceForStation = helper.get(R.id.ui_player_center_of_station_image, CalculationTypes.Width) * 2;
				float playerHeight = helper.get(R.id.main_player, CalculationTypes.Height);
				float resultTopMargin = helper.get(R.id.ui_player_top_controls_margin, CalculationTypes.TopMargin);
				float margin = dimen(R.dimen.n_player_station_image_sides_margin);
				margin = scaledWidth(margin);
			
				float calculatedWidth = spaceForStation - margin;
				
				float scaledWidth = dimen(R.dimen.n_player_station_image_width);
				float scaledHeight = dimen(R.dimen.n_player_station_image_height);
				
				helper.fitSize(scaledWidth, scaledHeight, size);
				
				scaledWidth = size.x;
				scaledHeight = size.y;
				
				float bottomLayoutHeight = helper.get(R.id.ui_player_bottom_layout_size, CalculationTypes.Height);
				// Vertical room is the player height minus the bottom panel and the top margin.
				// The fitted image is first shrunk to that height, then to the horizontal space
				// minus the side margin, keeping its aspect both times.
				float spaceForStationHeight = playerHeight - bottomLayoutHeight - resultTopMargin;
				
				if (scaledHeight > spaceForStationHeight) {
					scaledWidth = (scaledWidth / scaledHeight) * spaceForStationHeight;
					scaledHeight = spaceForStationHeight;
				}
				
				float resultWidth, resultHeight, resultLeftMargin;
				
				if (scaledWidth > calculatedWidth) {
					resultWidth = calculatedWidth;
					resultHeight = (scaledHeight / scaledWidth) * resultWidth;
				}
				else {
					resultWidth = scaledWidth;
					resultHeight = scaledHeight;
				}
				
				// Centers the image in its space. Example: fitted 300x300 with room 180 becomes
				// 180x180; space 440 minus margin 40 leaves 400, so it fits; left margin is (440 -
				// 180) / 2 = 130.
				resultLeftMargin = (spaceForStation - resultWidth)/2;
												
				put(CalculationTypes.Width, resultWidth);
				put(CalculationTypes.Height, resultHeight);
				
				put(CalculationTypes.TopMargin, resultTopMargin);
				put(CalculationTypes.LeftMargin, resultLeftMargin);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				
				params.topMargin = getCached(CalculationTypes.TopMargin);
				params.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
	}
    
	public void calcMenuButton() {
    	// MENU button
		
		UiCalculation calc;
    	
		int id = R.id.menu_image_view;
		calc = new UiCalculation(id) {
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// The menu button is fitted, reuses the top controls margin so its top lines up
				// with the label, and takes a right margin scaled on the width axis.
				Vector2f size = new Vector2f();				
				
				float width = dimen(R.dimen.n_player_menu_button_width);
				float height = dimen(R.dimen.n_player_menu_button_height);
				
				helper.fitSize(width, height, size);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
				
				float value = helper.get(R.id.ui_player_top_controls_margin, CalculationTypes.TopMargin);
				put(CalculationTypes.TopMargin, value);
				
				value = helper.scaledWidthDimen(R.dimen.n_player_menu_button_right_margin);
				put(CalculationTypes.RightMargin, value);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				
				params.topMargin = getCached(CalculationTypes.TopMargin);
				params.rightMargin = getCached(CalculationTypes.RightMargin);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
	}
	
	public void calcBottomVolumeControlsButton() {
    	// SHARE button image
		
		UiCalculation calc;
    	int id = R.id.bottom_share_image_view;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Share button is fitted and reuses the menu button's right margin resource, so
				// both sit the same distance from the edge.
				Vector2f size = new Vector2f();				
				
				float width = dimen(R.dimen.n_player_share_button_width);
				float height = dimen(R.dimen.n_player_share_button_height);
				
				helper.fitSize(width, height, size);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);				
								
				float value = helper.scaledWidthDimen(R.dimen.n_player_menu_button_right_margin);
				put(CalculationTypes.RightMargin, value);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);				

				params.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
    	// Mute button image
		
		id = R.id.bottom_mute_image_view;
    	calc =  new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {				
				Vector2f size = new Vector2f();
				
				// Places the mute button's right edge a scaled margin left of the station image
				// center: left = 220 - 15 - 60 = 145. A large margin or width makes the margin
				// negative.
				int stationImageCenter = helper.get(R.id.ui_player_center_of_station_image, CalculationTypes.Width);
				
				float width = dimen(R.dimen.n_player_mute_button_width);
				float height = dimen(R.dimen.n_player_mute_button_height);				 
				
				helper.fitSize(width, height, size);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);				
								
				float margin = helper.scaledWidthDimen(R.dimen.n_player_mute_button_right_center_marigin);
				float leftMargin = stationImageCenter - margin - size.x;
				
				put(CalculationTypes.LeftMargin, leftMargin);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);				
				
				params.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);

		id = R.id.volume_bar_player_seekbar;
		calc = new UiCalculation(id) {
					
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// The seekbar takes the same left margin as the mute button, reading whichever
				// mute calculation is registered at this point.
				int muteLeftMargin = helper.get(R.id.bottom_mute_image_view, CalculationTypes.LeftMargin);
				
				put(CalculationTypes.LeftMargin, muteLeftMargin);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();												
				params.leftMargin = getCached(CalculationTypes.LeftMargin);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		// SparseArray.put with an existing id replaces the entry, so this instance is the one
		// later get and setup calls for the mute view use.
		id = R.id.bottom_mute_image_view;
    	calc =  new UiCalculation(id) {
					
			@Override
			public void cahceCaculation(UiCalculations helper) {				
				Vector2f size = new Vector2f();
				
				int stationImageCenter = helper.get(R.id.ui_player_center_of_station_image, CalculationTypes.Width);
				
				float width = dimen(R.dimen.n_player_mute_button_width);
				float height = dimen(R.dimen.n_player_mute_button_height);				 
				
				helper.fitSize(width, height, size);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);				
								
				float margin = helper.scaledWidthDimen(R.dimen.n_player_mute_button_right_center_marigin);
				float leftMargin = stationImageCenter - margin - size.x;
				
				put(CalculationTypes.LeftMargin, leftMargin);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);				
				
				params.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.bottom_volume_controls_layout;
    	calc = new UiCalculation(id) {
					
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// The volume controls start a scaled margin right of the station image center: 220
				// + 20 = 240.
				int stationImageCenter = helper.get(R.id.ui_player_center_of_station_image, CalculationTypes.Width);
							
				float centerLeftMargin = helper.scaledWidthDimen(R.dimen.n_player_bottom_volume_controls_left_center_margin);
				float leftMargin = stationImageCenter + centerLeftMargin;
				
				put(CalculationTypes.LeftMargin, leftMargin);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				
				params.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
	}
	
	public void calcMainMenu() {
    	// MAIN MENU
		
		UiCalculation calc;
		    	
    	int id = R.id.menuFrame;
    	// Values come from MainMenuCalculations and are cached now like every other calculation.
    	calc = new MainMenuCalculations(id);
    	calc.cahceCaculation(this);
		calculations.put(id, calc);			
	}
	
	public void calcCoachImages() {
    	// Coach images
		
		UiCalculation calc;
    	
		// Each coach image is fitted on one factor, while its margins scale on their own axis: top
		// and bottom by height, left and right by width.
		int id = R.id.main_first_start_tap_to_continue;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_tap_to_continue_width);
				float height = dimen(R.dimen.n_coach_main_tap_to_continue_height);
				float topMargin = dimen(R.dimen.n_coach_main_tap_to_continue_top_margin);
				
				helper.fitSize(width, height, size);
				
				topMargin = helper.scaledHeight(topMargin);
				
				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.topMargin = getCached(CalculationTypes.TopMargin);
				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		
		id = R.id.main_first_start_volume_bar;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_volume_bar_width);
				float height = dimen(R.dimen.n_coach_main_volume_bar_height);
				float bottomMargin = dimen(R.dimen.n_coach_main_volume_bar_bottom_margin);
				float leftMargin = dimen(R.dimen.n_coach_main_volume_bar_left_margin);
				
				helper.fitSize(width, height, size);
				
				bottomMargin = helper.scaledHeight(bottomMargin);
				leftMargin = helper.scaledWidth(leftMargin);
				
				put(CalculationTypes.BottomMargin, bottomMargin);
				put(CalculationTypes.LeftMargin, leftMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.leftMargin = getCached(CalculationTypes.LeftMargin);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.main_first_start_staton_site;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_staton_site_width);
				float height = dimen(R.dimen.n_coach_main_staton_site_height);
				float bottmMargin = dimen(R.dimen.n_coach_main_staton_site_bottm_margin);
				float leftMargin = dimen(R.dimen.n_coach_main_staton_site_left_margin);
				
				helper.fitSize(width, height, size);
				
				bottmMargin = helper.scaledHeight(bottmMargin);
				leftMargin = helper.scaledWidth(leftMargin);
				
				put(CalculationTypes.BottomMargin, bottmMargin);
				put(CalculationTypes.LeftMargin, leftMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.main_first_start_mute;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_mute_width);
				float height = dimen(R.dimen.n_coach_main_mute_height);
				float bottmMargin = dimen(R.dimen.n_coach_main_mute_bottm_margin);
				float leftMargin = dimen(R.dimen.n_coach_main_mute_left_margin);
				
				helper.fitSize(width, height, size);
				
				bottmMargin = helper.scaledHeight(bottmMargin);
				leftMargin = helper.scaledWidth(leftMargin);
				
				put(CalculationTypes.BottomMargin, bottmMargin);
				put(CalculationTypes.LeftMargin, leftMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.leftMargin = getCached(CalculationTypes.LeftMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.main_first_start_more_info_image;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_more_info_image_width);
				float height = dimen(R.dimen.n_coach_main_more_info_image_height);
				float playerMargin = dimen(R.dimen.n_coach_main_more_info_image_player_margin);
				float rightMargin = dimen(R.dimen.n_coach_main_more_info_image_right_margin);
				
				helper.fitSize(width, height, size);
				
				playerMargin = helper.scaledHeight(playerMargin);
				rightMargin = helper.scaledWidth(rightMargin);
				// Bottom margin lifts the image above the player: player height plus the scaled
				// margin, e.g. 240 + 30 = 270.
				float playerHeight = helper.get(R.id.main_player, CalculationTypes.Height);
				
				put(CalculationTypes.BottomMargin, playerHeight + playerMargin);
				put(CalculationTypes.RightMargin, rightMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.leftMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.main_first_start_scroll_page;
    	// Fitted on one factor with a top margin scaled by height, like the tap-to-continue image.
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_scroll_page_width);
				float height = dimen(R.dimen.n_coach_main_scroll_page_height);
				float topMargin = dimen(R.dimen.n_coach_main_scroll_page_top_margin);
				
				helper.fitSize(width, height, size);
				
				topMargin = helper.scaledHeight(topMargin);
				
				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.topMargin = getCached(CalculationTypes.TopMargin);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.main_first_start_ticker;
    	// Bottom and right margins scale on their own axes, so the ticker keeps its distance from
    	// the bottom-right corner in proportion to the screen.
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_ticker_width);
				float height = dimen(R.dimen.n_coach_main_ticker_height);
				float bottmMargin = dimen(R.dimen.n_coach_main_ticker_bottm_margin);
				float rightMargin = dimen(R.dimen.n_coach_main_ticker_right_margin);
				
				helper.fitSize(width, height, size);
				
				bottmMargin = helper.scaledHeight(bottmMargin);
				rightMargin = helper.scaledWidth(rightMargin);
				
				put(CalculationTypes.BottomMargin, bottmMargin);
				put(CalculationTypes.RightMargin, rightMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.rightMargin = getCached(CalculationTypes.RightMargin);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		id = R.id.main_first_start_more_info;
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_coach_main_more_info_width);
				float height = dimen(R.dimen.n_coach_main_more_info_height);
				float topMargin = dimen(R.dimen.n_coach_main_more_info_top_margin);				
				
				helper.fitSize(width, height, size);
				
				topMargin = helper.scaledHeight(topMargin);
				
				put(CalculationTypes.TopMargin, topMargin);
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);
				params.topMargin = getCached(CalculationTypes.TopMargin);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
	}
	
	private void calcAudioRecorderUi() {
    	// Audio recorder
		
		UiCalculation calc;
    	int id = R.id.recording_button_size_id;
    	// Recorder button is fitted on one factor so it stays undistorted.
    	calc = new UiCalculation(id) {
			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();				
				
				float width = dimen(R.dimen.n_recorder_button_width);
				float height = dimen(R.dimen.n_recorder_button_height);
				helper.fitSize(width, height, size);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Width);
				params.height = getCached(CalculationTypes.Height);				
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		


		id = R.id.recorder_controls;
		calc = new UiCalculation(id) {

			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Control strip height is scaled by the height factor; setupView leaves the view
				// unchanged.
				float height = dimen(R.dimen.n_recorder_controls_height);
				height = helper.scaledHeight(height);
				put(CalculationTypes.Height, height);
			}

			@Override
			public void setupView(View view, UiCalculations helper) {
			}
			
			@Override
			public void setupViewWithParams(View view, UiCalculations helper, Object... params)  {
				// results are not applied to the view
				view.getLayoutParams();
				((Number) params[0]).intValue();
				((Number) params[0]).intValue();
				helper.get(R.id.recording_button_size_id, CalculationTypes.Height);
			}
		};
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		
	}
	
	private void calcVerticalUi() {
    	// block_id_title_cell
		
		UiCalculation calc;
    	int id = R.id.block_id_title_cell;
    	// Vertical UI cell heights scale by the height factor only; widths come from the layout.
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_title_cell_height);
				height = helper.scaledHeight(height);
				
				put(CalculationTypes.Height, height);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = getCached(CalculationTypes.Height);			
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);	
		
		
    	// block_id_more_cell
		
		id = R.id.block_id_more_cell;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_more_cell_height);
				height = helper.scaledHeight(height);
				
				put(CalculationTypes.Height, height);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = getCached(CalculationTypes.Height);			
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
		
    	// block_next_cell_offset
		
		id = R.id.block_next_cell_offset;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				float height = dimen(R.dimen.n_vertical_next_item_offset);
				height = helper.scaledHeight(height);
				
				put(CalculationTypes.Height, height);				
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.height = getCached(CalculationTypes.Height);			
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
	}
	
	private void calcCarModeOverlay() {
    	// car_mode_background_play
		
		UiCalculation calc;
    	int id = R.id.car_mode_background_play;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Width fills half the screen minus the margin on both sides; height follows the
				// base aspect; bottom margin adds half the screen height. Example on 1080x1920:
				// margin 30 gives 540 - 60 = 480, base 100x80 gives 384, and bottom margin 20 +
				// 960 = 980.
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_car_mode_overlay_play_width);
				float height = dimen(R.dimen.n_car_mode_overlay_play_height);				
				
				float leftMargin = dimen(R.dimen.n_car_mode_overlay_play_left_margin);
				leftMargin = scaledWidth(leftMargin);				
				
				float spaceForWidth = helper.getScreenWidth() / 2f;
				spaceForWidth -= (leftMargin * 2f);
								
				float resultHeight = (height / width) * spaceForWidth;								
				
				size.x = spaceForWidth;
				size.y = resultHeight;				
				
				float bottmMargin = dimen(R.dimen.n_car_mode_overlay_play_bottom_margin);
				bottmMargin = helper.scaledHeight(bottmMargin);
				// getScreenHeight() / 2 is integer division, so an odd height loses half a pixel
				// before the sum.
				bottmMargin += helper.getScreenHeight() / 2;				
								
				put(CalculationTypes.BottomMargin, bottmMargin);
				put(CalculationTypes.LeftMargin, leftMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Height);
				params.height = getCached(CalculationTypes.Width);				
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.leftMargin = getCached(CalculationTypes.LeftMargin);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);	
		
		
    	// car_mode_background_volume
		
		id = R.id.car_mode_background_volume;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Same layout as the play overlay, measured from the right margin instead of the
				// left.
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_car_mode_overlay_volume_width);
				float height = dimen(R.dimen.n_car_mode_overlay_volume_height);				
				
				float rightMargin = dimen(R.dimen.n_car_mode_overlay_volume_right_margin);
				rightMargin = scaledWidth(rightMargin);				
				
				float spaceForWidth = helper.getScreenWidth() / 2f;
				spaceForWidth-= (rightMargin * 2f);
								
				float resultHeight = (height / width) * spaceForWidth;								
				
				size.x = spaceForWidth;
				size.y = resultHeight;				
				
				float bottmMargin = dimen(R.dimen.n_car_mode_overlay_volume_bottom_margin);
				bottmMargin = helper.scaledHeight(bottmMargin);
				bottmMargin += helper.getScreenHeight() / 2;				
								
				put(CalculationTypes.BottomMargin, bottmMargin);
				put(CalculationTypes.RightMargin, rightMargin);
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Height);
				params.height = getCached(CalculationTypes.Width);				
				params.bottomMargin = getCached(CalculationTypes.BottomMargin);
				params.rightMargin = getCached(CalculationTypes.RightMargin);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
    	// car_mode_background_weather
		
		id = R.id.car_mode_background_weather;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_car_mode_overlay_weather_width);
				float height = dimen(R.dimen.n_car_mode_overlay_weather_height);				
				
				float topMargin = dimen(R.dimen.n_car_mode_overlay_weather_top_margin);
				
				float rightMargin = dimen(R.dimen.n_car_mode_overlay_weather_right_margin);
				rightMargin = scaledWidth(rightMargin);				
				
				// Weather overlay spans the full screen width minus the right margin on both
				// sides; its top margin is scaled and then pushed down by half the screen height.
				float spaceForWidth = helper.getScreenWidth() - (2f * rightMargin);
								
				float resultHeight = (height / width) * spaceForWidth;								
				
				size.x = spaceForWidth;
				size.y = resultHeight;				
				
				topMargin = helper.scaledHeight(topMargin);
				topMargin += helper.getScreenHeight() / 2;				
								
				put(CalculationTypes.TopMargin, topMargin);				
				
				put(CalculationTypes.Width, size.x);
				put(CalculationTypes.Height, size.y);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				params.width = getCached(CalculationTypes.Height);
				params.height = getCached(CalculationTypes.Width);				
				params.topMargin = getCached(CalculationTypes.TopMargin);
				params.leftMargin = getCached(CalculationTypes.LeftMargin);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
	}
	
	private void calcPodcastPlayer() {
    	// episode_progress_relative_layout
		
		UiCalculation calc;
    	int id = R.id.episode_progress_relative_layout;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {				
				// Progress strip is full screen width with a height scaled by the height factor.
				float height = dimen(R.dimen.n_podcasts_progress_layout_height);
				height = scaledHeight(height);
				
				put(CalculationTypes.Width, getScreenWidth());
				put(CalculationTypes.Height, height);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = getCached(CalculationTypes.Width);				
				params.height = getCached(CalculationTypes.Height);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);	
		
    	// episode_control_relative_layout
		
		id = R.id.episode_control_relative_layout;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {				
				// Controls strip is full screen width; the episode button below is capped by this
				// height, so it must be registered first.
				float height = dimen(R.dimen.n_podcasts_controls_layout_height);
				height = scaledHeight(height);
				
				put(CalculationTypes.Width, getScreenWidth());
				put(CalculationTypes.Height, height);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = getCached(CalculationTypes.Width);				
				params.height = getCached(CalculationTypes.Height);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
    	// ui_episode_controls_button_size
		
		id = R.id.ui_episode_controls_button_size;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {
				// Square button, fitted and then capped at a fifth of the screen width (integer
				// division) and at the control strip height minus both margins. Example: screen
				// 1080 gives cap 216; fitted 150 passes; strip 180 minus 2 * 20 gives 140, so the
				// button is 140x140.
				Vector2f size = new Vector2f();
				
				float width = dimen(R.dimen.n_podcasts_controls_button_size);
				float height = width;
								
				helper.fitSize(width, height, size);
				
				float maxButtonWidth = getScreenWidth() / 5;
													
				if (size.x > maxButtonWidth) {
					width = maxButtonWidth;
					height = maxButtonWidth;
				} else {
					width = size.x;
					height = size.y;
				}
								
				float margins = dimen(R.dimen.n_podcasts_controls_button_margins);
				margins = helper.scaledHeight(margins);				
				
				float maxHeight = helper.get(R.id.episode_control_relative_layout, CalculationTypes.Height);
				maxHeight -= 2f * margins;
				
				if (height > maxHeight) {
					height = maxHeight;
					width = maxHeight;
				}
				
				put(CalculationTypes.Width, width);				
				put(CalculationTypes.Height, height);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = getCached(CalculationTypes.Width);				
				params.height = getCached(CalculationTypes.Height);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
		
    	// episode_download_area_progress
		
		id = R.id.episode_download_area_progress;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {				
				// Scales the circle by the same factor the button received: base button 60, base
				// circle 70 and computed button 140 give 163.3. A zero base button size makes the
				// result infinite.
				float baseButtonSize = dimen(R.dimen.n_podcasts_controls_button_size);
				float baseCircleSize = dimen(R.dimen.n_podcasts_download_circle_size);
				
				float calculatedbuttonSize = helper.get(R.id.ui_episode_controls_button_size, CalculationTypes.Height);				
								
				float result = calculatedbuttonSize / baseButtonSize * baseCircleSize;
								
				put(CalculationTypes.Width, result);				
				put(CalculationTypes.Height, result);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = getCached(CalculationTypes.Width);				
				params.height = getCached(CalculationTypes.Height);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);
	}

	private void calcTestingUtils() {
    	// block_view_testing_line_id
		
		UiCalculation calc;
    	int id = R.id.block_view_testing_line_id;
    	calc = new UiCalculation(id) {			
			@Override
			public void cahceCaculation(UiCalculations helper) {				
				// Full-width line whose height is scaled by the height factor.
				float height = dimen(R.dimen.n_vertical_ui_testing_line_height);
				height = scaledHeight(height);
				
				put(CalculationTypes.Width, getScreenWidth());
				put(CalculationTypes.Height, height);
			}
			
			@Override
			public void setupView(View view, UiCalculations helper) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = getCached(CalculationTypes.Width);				
				params.height = getCached(CalculationTypes.Height);				
			}
		};		
		calc.cahceCaculation(this);
		calculations.put(id, calc);	
	}
	
	/**
	 * Reusable calculation built from two dimension resource ids that fits them on one factor and
	 * writes both into the view's layout params. As a non-static inner class it needs an enclosing
	 * UiCalculations instance; the constructor only stores the ids, and nothing is cached until
	 * cahceCaculation is called.
	 */
	public class SimpleSizeUiCalculation extends UiCalculation {
		protected int widthResourceId;
		protected int heightResourceId;
		
		public SimpleSizeUiCalculation(int helpElementId,
				int widthDimensId, int heightDimensId) {
			super(helpElementId);
			this.widthResourceId = widthDimensId;
			this.heightResourceId = heightDimensId;			
		}

		@Override
		public void cahceCaculation(UiCalculations helper) {
			Vector2f size = new Vector2f();
			
			float width = dimen(widthResourceId);			
			float height = dimen(heightResourceId);
			
			helper.fitSize(width, height, size);
			
			put(CalculationTypes.Width, size.x);
			put(CalculationTypes.Height, size.y);
		}
		
		@Override
		public void setupView(View view, UiCalculations helper) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			
			params.width = getCached(CalculationTypes.Width);
			params.height = getCached(CalculationTypes.Height);				
		}
	}
	
}
