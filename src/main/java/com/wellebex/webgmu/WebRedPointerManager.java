/*
 * Keeps a single set of four badge views over a nav bar's buttons. Slot 0 is right button 1, slot
 * 1 is right button 2, slot 2 is left button 1 and slot 3 is left button 2. register stores the
 * context, header and badge array and listens for local broadcasts with action
 * "change.navi.redpoint". On such a broadcast, the AppConfig keys "showbadgetype" and "showbadge"
 * decide which visible buttons, those whose tag equals showbadge, gain or lose a badge.
 * showRedPointer builds one styled badge from JSON settings, and hideRedPointer hides all four.
 * Until register has run, the other methods return without acting.
 */
package com.wellebex.webgmu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.NavBarLayout;

import org.json.JSONObject;

public class WebRedPointerManager {
	private static WebRedPointerManager mInstance = null;
	Context mContext ;
	BadgeRedView[] mRedPointView;
	RedpointBroadcastReceiver redpointBroadcastReceiver;
	NavBarLayout mHeader ;
	private WebRedPointerManager(){}
	
	public static WebRedPointerManager getInstance(){
		if(mInstance == null){
			mInstance = new  WebRedPointerManager();
		}
		return mInstance;
	}
	

	/**
	 * Each call replaces the header, context and badge array; the receiver object is reused and
	 * registered once. The array is kept by reference, so badges created later are written into the
	 * caller's array.
	 */
	public void register(Context context,NavBarLayout header,BadgeRedView[] redPointView){
		

		// The first call creates the receiver. Later calls unregister it before registering it
		// again, so only one registration is live.
		if(redpointBroadcastReceiver == null){
			redpointBroadcastReceiver = new RedpointBroadcastReceiver();
		}else{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(redpointBroadcastReceiver);
		}
		mHeader = header;
		mRedPointView = redPointView;
		mContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("change.navi.redpoint");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(redpointBroadcastReceiver, filter);

	}
	
	/**
	 * Indexes slots 0 to 3 directly, so the registered array needs at least four elements.
	 */
	public void hideRedPointer(){
		if(mRedPointView==null)
			return;
		if(mRedPointView[0] != null )
			mRedPointView[0].setVisibility(View.GONE);
		if(mRedPointView[1] != null )
			mRedPointView[1].setVisibility(View.GONE);
			
		if(mRedPointView[2] != null )
			mRedPointView[2].setVisibility(View.GONE);
		if(mRedPointView[3] != null )
			mRedPointView[3].setVisibility(View.GONE);			
			
		
	}

	 public class RedpointBroadcastReceiver extends BroadcastReceiver
	    {

		@Override
		public void onReceive(Context c, Intent bIntent) {
		
			if(bIntent.getAction().equalsIgnoreCase("change.navi.redpoint")){
				// Broadcasts are ignored until register has supplied a context, a header and an
				// array of exactly four slots.
				if(mContext == null||mHeader == null||mRedPointView==null||mRedPointView.length !=4)
					return;
				// A value of "show" adds badges and "hiden" hides them; any other value changes
				// nothing. Each visible button's tag must be non-null, since toString is called on
				// it before comparing with showbadge.
				if(AppConfig.getConfig("showbadgetype") != null && !TextUtils.isEmpty(AppConfig.getConfig("showbadgetype"))){
					if(AppConfig.getConfig("showbadgetype").equals("show")){
						if(!TextUtils.isEmpty(AppConfig.getConfig("showbadge"))){
							if(mHeader.getRightBtn1().getVisibility() == View.VISIBLE && mHeader.getRightBtn1().getTag().toString().equals(AppConfig.getConfig("showbadge"))){
								// A new badge is made only when the slot is empty or its badge is
								// not visible, so repeated broadcasts do not stack badges on one
								// button.
								if(mRedPointView[0] == null || mRedPointView[0].getVisibility() != View.VISIBLE){
									mRedPointView[0] = new BadgeRedView(mContext);
									mRedPointView[0].setBackground(3, Color.parseColor("#ff0000"));
									mRedPointView[0].setText("1");
									mRedPointView[0].setTextColor(Color.parseColor("#ff0000"));
									mRedPointView[0].setVisibility(View.VISIBLE);
									mRedPointView[0].setTargetView(mHeader.getRightBtn1());
								}
							}
							if(mHeader.getRightBtn2().getVisibility() == View.VISIBLE && mHeader.getRightBtn2().getTag().toString().equals(AppConfig.getConfig("showbadge"))){
								if(mRedPointView[1] == null || mRedPointView[1].getVisibility() != View.VISIBLE){
									mRedPointView[1] = new BadgeRedView(mContext);
									mRedPointView[1].setBackground(3, Color.parseColor("#ff0000"));
									mRedPointView[1].setText("1");
									mRedPointView[1].setTextColor(Color.parseColor("#ff0000"));
									mRedPointView[1].setVisibility(View.VISIBLE);
									mRedPointView[1].setTargetView(mHeader.getRightBtn2());
								}
							}
							
							if(mHeader.getLeftBtn1().getVisibility() == View.VISIBLE && mHeader.getLeftBtn1().getTag().toString().equals(AppConfig.getConfig("showbadge"))){
								if(mRedPointView[2] == null || mRedPointView[2].getVisibility() != View.VISIBLE){
									mRedPointView[2] = new BadgeRedView(mContext);
									mRedPointView[2].setBackground(3, Color.parseColor("#ff0000"));
									mRedPointView[2].setText("1");
									mRedPointView[2].setTextColor(Color.parseColor("#ff0000"));
									mRedPointView[2].setVisibility(View.VISIBLE);
									mRedPointView[2].setTargetView(mHeader.getLeftBtn1());
								}
							}
							if(mHeader.getLeftBtn2().getVisibility() == View.VISIBLE && mHeader.getLeftBtn2().getTag().toString().equals(AppConfig.getConfig("showbadge"))){
								if(mRedPointView[3] == null || mRedPointView[3].getVisibility() != View.VISIBLE){
									mRedPointView[3] = new BadgeRedView(mContext);
									mRedPointView[3].setBackground(3, Color.parseColor("#ff0000"));
									mRedPointView[3].setText("1");
									mRedPointView[3].setTextColor(Color.parseColor("#ff0000"));
									mRedPointView[3].setVisibility(View.VISIBLE);
			
									mRedPointView[3].setTargetView(mHeader.getLeftBtn2());
								}
							}							
						}
					}else if(AppConfig.getConfig("showbadgetype") != null && !TextUtils.isEmpty(AppConfig.getConfig("showbadgetype"))&& AppConfig.getConfig("showbadgetype").equals("hiden")){
						if(!TextUtils.isEmpty(AppConfig.getConfig("showbadge"))){
							// A badge is hidden only while its button is visible and still tagged
							// with showbadge. Slots for other buttons keep their state.
							if(mHeader.getRightBtn1().getVisibility() == View.VISIBLE && mHeader.getRightBtn1().getTag().toString().equals(AppConfig.getConfig("showbadge"))&&mRedPointView[0] != null){
									mRedPointView[0].setVisibility(View.GONE);
							}
							if(mHeader.getRightBtn2().getVisibility() == View.VISIBLE && mHeader.getRightBtn2().getTag().toString().equals(AppConfig.getConfig("showbadge"))&&mRedPointView[1] != null){
									mRedPointView[1].setVisibility(View.GONE); 
							}
							if(mHeader.getLeftBtn1().getVisibility() == View.VISIBLE && mHeader.getLeftBtn1().getTag().toString().equals(AppConfig.getConfig("showbadge"))&&mRedPointView[2] != null){
									mRedPointView[2].setVisibility(View.GONE);
							}
							if(mHeader.getLeftBtn2().getVisibility() == View.VISIBLE && mHeader.getLeftBtn2().getTag().toString().equals(AppConfig.getConfig("showbadge"))&&mRedPointView[3] != null){
									mRedPointView[3].setVisibility(View.GONE);
							}							
						}
					}
				}
			}
		}

	    }
	 
	/**
	 * Creates and attaches a badge for one slot from settings with keys "type", "badge" and
	 * "backgroundColor". Example: {"type":"num","badge":"5"} gives the text "5" in white at size 5
	 * over a red background, sized 10 dp square.
	 */
	public void showRedPointer(JSONObject setting,int whichpointer) {

		if(mRedPointView==null||mContext == null )
			return;
		// Valid slots run from 0 to length minus 1.
		if(whichpointer<=-1 || whichpointer>=mRedPointView.length)
			return;
		// A slot that already shows a visible badge is left as it is, and new settings are ignored
		// until that badge is hidden.
		if(mRedPointView[whichpointer]!=null&&mRedPointView[whichpointer].getVisibility() == View.VISIBLE)
			return;
		// These defaults apply only when setting is null. With a non-null setting, optString
		// returns "" for missing keys, so an empty type falls to the red-text branch below.
		String type = "dot",badge="0",backgroudColor ="";
		if(setting != null){
			type = setting.optString("type");
			badge = setting.optString("badge"); 
			backgroudColor =	setting.optString("backgroundColor");
		}
		mRedPointView[whichpointer] = new BadgeRedView(mContext);

		// This sets the default 6 dp size in pixels; at density 3.0 it gives 18 px. The "num" type
		// later enlarges it to 10 dp.
		mRedPointView[whichpointer].setHeight((int)(6*mContext.getResources().getDisplayMetrics().density));
		mRedPointView[whichpointer].setWidth((int)(6*mContext.getResources().getDisplayMetrics().density));		
		// Any non-empty color must be a string Color.parseColor accepts, otherwise it throws
		// IllegalArgumentException.
		if(!TextUtils.isEmpty(backgroudColor))
			mRedPointView[whichpointer].setBackground(3, Color.parseColor(backgroudColor));
		else 
			mRedPointView[whichpointer].setBackground(3, Color.parseColor("#ff0000"));
		// The badge's own text is used only for type "num". Every other type shows "1".
		if(!TextUtils.isEmpty(badge) &&!TextUtils.isEmpty(type)&&type.equals("num")){
			mRedPointView[whichpointer].setText(badge);
		}else{
			mRedPointView[whichpointer].setText("1");
		}
		if(!TextUtils.isEmpty(type)){
			// The "num" type replaces the background set above, passing 10 instead of 3 as the
			// first argument, and uses white text.
			if(type.equals("num")){
				if(!TextUtils.isEmpty(backgroudColor))
					mRedPointView[whichpointer].setBackground(10, Color.parseColor(backgroudColor));
				else
					mRedPointView[whichpointer].setBackground(10, Color.parseColor("#ff0000"));
				mRedPointView[whichpointer].setTextColor(Color.parseColor("#ffffff"));
				mRedPointView[whichpointer].setTextSize(5);
				mRedPointView[whichpointer].setHeight((int)(10*mContext.getResources().getDisplayMetrics().density));
				mRedPointView[whichpointer].setWidth((int)(10*mContext.getResources().getDisplayMetrics().density));
			}else if(type.equals("dot")){
				if(!TextUtils.isEmpty(backgroudColor))
					mRedPointView[whichpointer].setTextColor(Color.parseColor(backgroudColor));
				else 
					mRedPointView[whichpointer].setTextColor(Color.parseColor("#ff0000"));
			}			
		}else{
			mRedPointView[whichpointer].setTextColor(Color.parseColor("#ff0000"));
		}
		
		mRedPointView[whichpointer].setVisibility(View.VISIBLE);
		// The slot index selects the header button. mHeader comes from register and is not checked
		// here. A slot beyond 3 in a longer array becomes visible but is not attached to any
		// button.
		switch(whichpointer){
		case 0:
			mRedPointView[whichpointer].setTargetView(mHeader.getRightBtn1());
			break;
		case 1:
			mRedPointView[whichpointer].setTargetView(mHeader.getRightBtn2());
			break;
		case 2:
			mRedPointView[whichpointer].setTargetView(mHeader.getLeftBtn1());
			break;
		case 3:
			
			mRedPointView[whichpointer].setTargetView(mHeader.getLeftBtn2());
			break;
		}
	}
}
