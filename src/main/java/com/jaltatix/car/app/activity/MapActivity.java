/*
 * Runs a ride-hailing passenger screen on a Baidu map. Each location fix and each map drag ends in
 * a pickup address: a fix seeds startPos directly, while a drag is turned into an address by
 * reverse geocoding. Nearby cars are drawn as markers, and ride requests go out as text or
 * recorded voice through `action`. Order progress moves the bottom panel through send, wait,
 * received and finished layouts via setBottomShow, driven by callbacks and by messages handled in
 * handleMessage_inner. Login waits until NotifyServiceConnected; registration, profile, history
 * and complaint popups sit over the map, and an update check can download and install a new APK on
 * a background thread.
 */
package com.jaltatix.car.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jaltatix.car.R;
import com.jaltatix.car.api.ActionCallbackListener;
import com.jaltatix.car.app.util.CommonUtil;
import com.jaltatix.car.app.util.CrashHandler;
import com.jaltatix.car.audio.Voice;
import com.jaltatix.car.db.CarDB;
import com.jaltatix.car.entity.OrderBO;
import com.jaltatix.car.entity.PositionBO;
import com.jaltatix.car.entity.ServerVersion;
import com.jaltatix.car.entity.UpdateParser;
import com.jaltatix.car.entity.UserBO;
import com.jaltatix.car.entity.VoiceBO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the reverse-geocode listener for mGeoCoder and as the touch listener for both
 * push-to-talk views, telling them apart by view id in onTouch.
 */
public class MapActivity extends BaseActivity  implements OnGetGeoCoderResultListener,View.OnTouchListener
{
	/**
	 * Static, so it is shared across instances of the activity; each initViews call points it at
	 * the code field of a newly inflated register popup.
	 */
	public  static EditText register_codeEditText;
	
	/**
	 * Pixel size read from the dp20 dimension, used to bound the yellow star drawable shown beside
	 * the driver rating.
	 */
	private int dp20;
	public View grayLayout =null;
	/**
	 * Compared with voice.GetRecordLength(), in whatever unit Voice reports. sendVoice rejects
	 * lengths below it, but the in-trip push-to-talk path sends only lengths strictly above it, so
	 * a length of exactly 200 passes one check and fails the other.
	 */
	public int MinVoiceLength=200; 										//最小语音时长 
	public int MinVoiceInterval=3000; 									//两条语音最小间隔
    public int ListCarDistance=2000; 									//每次获取车辆信息时的距离
    public boolean flagRecvingUdp=true; 								//控制是否可以一直收UDP消息
    
    /**
     * Panel states passed to setBottomShow, which picks the visible bottom layout from them.
     */
    private static int Bottom_Order_Send=0; 							//发送订单的状态
    private static int Bottom_Order_Wait=1; 							//等待订单响应的状态
    private static int Bottom_Order_Receive =2; 							//订单已被司机接受的状态
    private static int Bottom_Order_Finish=3; 							//订单已经完成的状态
    
    /**
     * Input modes, persisted under the "mode" preference as the strings "0" and "1" and parsed
     * back in setCurrentUserData.
     */
    private static int Mode_Text=0; 									//当前正在使用打字的状态
    private static int Mode_Voice=1; 									//当前正在说话的状态
    
    private Button startPosition=null;
    private Button endPosition=null;
    private BaiduMap baiduMap =null;
    private MapView mapView=null;
    private LocationClient locationClient = null;  
    /**
     * Created once at field initialisation so initLocation registers, and onDestroy unregisters,
     * the same listener object.
     */
    private BDLocationListener mLocationListener=new MyLocationListener();  
    
    /**
     * Cleared by the first location fix in MyLocationListener; until then a reverse-geocode result
     * also fills currentPos.
     */
    boolean isFirstLoc = true; 											// 是否首次定位
    private GeoCoder mGeoCoder = null; 									// 地图搜索模块，也可去掉地图模块独立使用
    /**
     * Keeps onStart from attaching a new map status listener each time the activity returns to the
     * foreground.
     */
    private boolean isMapStatusListenerOn=false; 						//地图中心坐标变化监听器打开标志
    private TimeCount timer = null;										//发送验证码时的计时器 
    private LinearLayout linearLayout_orderSuccess=null; 				//打车成功时要展现的布局
	private LinearLayout linearLayout_order=null;
    private LinearLayout linearLayout_orderCancel=null; 					//打车时正在等待响应时的布局
    private LinearLayout linearLayout_cancelOrder=null;
    private LinearLayout linearLayout_voice =null;		
    private LinearLayout linearLayout_sendOrder =null;
    private LinearLayout linearLayout_sendVoice =null;
    private LinearLayout linearLayout_orderComplete=null; 				//司机确认完成后要显示的布局
    private Button button_finishOrder=null; 								//完成订单按钮
    private TextView driverName=null;										//司机姓名文本
    private TextView driverName2=null;										//司机姓名文本
    private TextView driverStar=null;										//司机评分文本
    private TextView driverStar2=null;										//司机评分文本
    private TextView carDesc=null;											//车辆描述文本
	private TextView carNum=null;											//车牌号码文本
	private TextView carDesc2=null;											//车辆描述文本
	private TextView carNum2=null;											//车牌号码文本
    private TextView driverCount=null;										//实时显示驾驶员数量的文本
    /**
     * Lets onWindowFocusChanged size the popups and prompt for GPS only on the first focus change,
     * not on every later one.
     */
    private boolean isCreate =true;											//设置一个标志，防止后面的代码执行多次
    private Marker driverMarker=null; 										//司机的实时位置覆盖物
    private Button speakButton=null; 										//切换到说话模式说话的时候显示麦克风
    private SendOrderActionCallbackListener sendOrderActionCallbackListener=null;
    private SendVoiceActionCallbackListener sendVoiceActionCallbackListener=null;
    private LinearLayout linearLayout_speak=null; 						//切换到语音模式后要显示的布局
    private ImageView ImageView_mac=null; 								//说话时的音量指示图
    private LinearLayout linearLayout_bottom=null; 						//底部的布局容器
    Toast toast=null; 													//实现文本信息的Toast
    RelativeLayout relativeLayout_orderpopup=null; 						//弹出窗口的总布局
    RelativeLayout relativeLayout_toolbar=null; 							//顶部的工具栏
    private PopupWindow registerPopup; 									//注册弹出窗口
    private View registerView ; 											//注册弹出窗口视图
    private Button registerButton;										//注册弹出窗口中的注册按钮
    private EditText register_phoneEditText; 								//注册弹出窗口中填写手机号的控件
    private Button sendCodeButton; 										//注册弹出窗口中发送验证码的按钮
    private Button headButton=null; 										//个人信息弹出窗口按钮
    private TextView registerText=null;      								//注册文本
    private Button shiftButton=null; 									//文本输入和语音输入的切换按钮
    private PopupWindow infoPopup; 										//个人信息弹出窗口
    private View infoView ; 												//个人信息窗口视图
    private TextView currentPhoneNumberTextView; 						//展示当前手机号文本
    private PopupWindow historyPopup; 									//历史记录弹出窗口
    private View historyView ; 											//历史记录弹出窗口视图
    private TextView TextView_history_backfont; 							//历史记录弹出窗口中返回的字体
    private PopupWindow complaintPopup; 									//建议投诉弹出窗口
    private View complaintView ; 											//建议投诉弹出窗口视图
    private TextView TextView_complain_backfont; 						//建议投诉弹出窗口中返回的字体
    private List<OrderBO> historyOrderList=null;
    private ListView historyListView=null;
    private BaseAdapter historyListViewAdapter=null;
    private TranslateAnimation TranslateAnimation_up_d2n;				//上移动画从不可见到可见
    private TranslateAnimation TranslateAnimation_up_n2u;				//上移动画从可见到不可见
    private TranslateAnimation TranslateAnimation_down_u2n;				//下移动画从不可见到可见
    private TranslateAnimation TranslateAnimation_down_n2d;				//下移动画从可见到不可见
    private Typeface typeface; 											//字体文件
    /**
     * Time of the last back press that showed the "press again" toast; exit() compares against it.
     */
    private long exitTime=0;												//上次按返回键的时间戳 
    int starCount=0;														//评星的个数
    /**
     * Set only after a complaint is accepted by the server, so failed submissions do not start the
     * throttle window.
     */
    private Long lastTime=0l; 											//上次提交投诉的时间戳  
    /**
     * Markers for nearby cars; listNearbyCar and handleMessage_inner remove them from the map
     * before drawing new ones or showing the driver.
     */
    private ArrayList<Marker> carList=new ArrayList<Marker>(); 			//在地图中附近符合条件的车辆 
    BitmapDescriptor BitmapDescriptor_car; 								//表示实时司机位置的图片
    BitmapDescriptor BitmapDescriptor_myLocation; 						//表示当前位置的图片
    RadioGroup RadioGroup_mode;
    private EditText complaintContent; 									//投诉内容编辑框
    private boolean hasCheckUpdate=false;								//标志是否检查过应用更新
    /**
     * Set when a text or voice request is sent and cleared in both branches of
     * SendOrderActionCallbackListener, so taps made while a request is pending are ignored.
     */
    private boolean hasRequestOrder=false;								//标志防止重复请求打车
    private boolean hasStartRecord=false;								//标志是否在录音
    private TextView starDesc; 											//飘星评星描述
    private ServerVersion serverVersion=new ServerVersion();				//服务器的最新版本信息
    private boolean cancelUpdate = false; 								//标志是否取消了更新
    private ProgressBar mProgress; 										//进度条
    private String mSavePath; 											//下载到本地的文件路径
    private int progress; 												//更新进度
    private AlertDialog mDownloadDialog; 								//下载对话框
    private Thread downloadApkThread; 									//下载apk的线程
    /**
     * Release time of the last push-to-talk gesture; a new press within 1000 ms of it is refused
     * in onTouch.
     */
    private long stopRecordTime; 										//标志说话按钮最后一次松开的时间戳
    private boolean hasInitLogin=false;									//标志是否已经执行过初始化登陆
    private View View_progress;
    private AlertDialog alertDialog;
    private View star1;													//一星
    private View star2;													//二星
    private View star3;													//三星
    private View star4;													//四星
    private View star5;													//五星
    PositionBO startPos;												//上客地点
    PositionBO endPos;													//目的地	
    LatLng myLatLng;
    PositionBO currentPos;												//当前位置
    
    public Voice voice;
    private CarDB carDB;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Init steps run in a fixed order: initData sets the content view before initViews looks
        // up views, and initLocation creates the client that onStart starts.
        super.onCreate(savedInstanceState);
        initData();
		initViews();
		initLocation();
		initGeoCoder();
		// The handler is bound to the current looper and hands every message to
		// handleMessage_inner. It must exist before initLogin posts to it or showToast sends
		// through it.
		handler = new Handler(Looper.myLooper()){
			@Override
			public void handleMessage(Message msg) {
				handleMessage_inner(msg);
			};
		};
    }
    
    public void  initData() {
    	// Setup shared by later steps: dp20, the order database and the Voice recorder are created
    	// here, and the map SDK is initialised before setContentView inflates the layout that
    	// holds the map fragment.
    	dp20 = this.getResources().getDimensionPixelOffset(R.dimen.dp20);
    	carDB=CarDB.getInstance(this);
    	voice=new Voice(this);
		SDKInitializer.initialize(getApplicationContext());  
		setContentView(R.layout.activity_map);  
		CrashHandler crashHandler=CrashHandler.getInstance();
		crashHandler.init(this);
		Voice.InitSoundPool(this);
    }
    
    //初始化组件
    private void initViews() {
    	// currentUser, currentOrder and the three positions start empty here. setCurrentUserData
    	// and the location and geocode callbacks fill them in later.
    	currentUser=new UserBO();
		currentOrder=new OrderBO();
		startPos=new PositionBO();
		endPos=new PositionBO();
		currentPos=new PositionBO();
		ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);
		// Icon font applied to the back glyphs of the history and complaint popups and to the icon
		// labels in each history row.
		typeface = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf"); 
		
		// The four slide animations are loaded once and reused by setBottomShow, openRegister and
		// the register popup's dismiss listener.
		TranslateAnimation_up_d2n =(TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_up_d2n);
		TranslateAnimation_up_n2u =(TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_up_n2u);
		TranslateAnimation_down_u2n =(TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_down_u2n);
		TranslateAnimation_down_n2d =(TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_down_n2d);
		
		// 百度地图的相关设置
		startPosition = (Button) findViewById(R.id.Button_start);
		endPosition = (Button) findViewById(R.id.Button_end);
		speakButton=(Button) findViewById(R.id.Button_speak);
		// The same activity handles touches for the speak button and the in-trip speak layout;
		// onTouch branches on the view id.
		speakButton.setOnTouchListener(this); 							//为录音的按钮添加触摸监听器      
		linearLayout_speak=(LinearLayout) findViewById(R.id.LinearLayout_speak);
		linearLayout_speak.setOnTouchListener(this); 					//为向司机发送语音的布局添加触摸监听器
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()  
		                                        .findFragmentById(R.id.fragment_map);  
		baiduMap = mapFragment.getBaiduMap();  
		baiduMap.setOnMapLoadedCallback(new MyOnMapLoadedCallback());  
		// Follow mode NORMAL with direction enabled and the default icon. The built-in location
		// layer is then switched off, and MyLocationListener draws its own marker instead.
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null)); 
		baiduMap.setMyLocationEnabled(false);  							//关闭地图自带的定位图层  
		mapView = mapFragment.getMapView();  
		mapView.showZoomControls(false); 								//这样一来，缩放控件就没有了  
		mapView.showScaleControl(false); 								//这样一来，比例尺也没有了	
		
		// 注册相关窗口初始化
		registerView=getLayoutInflater().inflate(R.layout.popup_register, null);
		// Full width but only as tall as its content. It is focusable so the phone and code fields
		// can take keyboard input.
		registerPopup= new PopupWindow(registerView, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		registerPopup.setFocusable(true);
		register_phoneEditText=(EditText) registerView.findViewById(R.id.edit_phonenum);
		register_codeEditText=(EditText) registerView.findViewById(R.id.edit_code);
		sendCodeButton=(Button) registerView.findViewById(R.id.btn_send_code);
		registerButton=(Button) registerView.findViewById(R.id.btn_register);
		registerPopup.setBackgroundDrawable(transparentBackground);
		registerPopup.setOnDismissListener(new RegisterPopupOnDismissListener());
		registerPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		registerPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		registerPopup.setAnimationStyle(R.style.popwin_anim_downup);
		
		// 个人信息窗口初始化
		infoView=getLayoutInflater().inflate(R.layout.popup_info, null);
        // MATCH_PARENT here is provisional: onWindowFocusChanged later sets the info popup to two
        // thirds of the map width and to the toolbar plus map height.
        infoPopup=new PopupWindow(infoView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        infoPopup.setFocusable(true);
        infoPopup.setBackgroundDrawable(transparentBackground);
        infoPopup.setOnDismissListener(new InfoPopupOnDismissListener());
        infoPopup.setAnimationStyle(R.style.popwin_anim_left);
		currentPhoneNumberTextView=(TextView) infoView.findViewById(R.id.TextView_currentPhoneNumber);
		
		// 历史订单窗口初始化
	    historyView=getLayoutInflater().inflate(R.layout.popup_history, null);
	    historyPopup=new PopupWindow(historyView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        historyPopup.setFocusable(true);
        historyPopup.setBackgroundDrawable(transparentBackground);
        historyPopup.setAnimationStyle(R.style.popwin_anim_right);
        TextView_history_backfont=(TextView) historyView.findViewById(R.id.TextView_history_backfont);
        TextView_history_backfont.setTypeface(typeface);
        
        // 投诉建议窗口初始化
	    complaintView=getLayoutInflater().inflate(R.layout.popup_complaint, null);
	    complaintPopup=new PopupWindow(complaintView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	    complaintPopup.setFocusable(true);
	    complaintPopup.setBackgroundDrawable(transparentBackground);
	    complaintPopup.setAnimationStyle(R.style.popwin_anim_right);
        TextView_complain_backfont=(TextView) complaintView.findViewById(R.id.TextView_complain_backfont);
        TextView_complain_backfont.setTypeface(typeface);
        
        // 获取布局元素
        relativeLayout_toolbar=(RelativeLayout) findViewById(R.id.RelativeLayout_toolbar);
        driverCount=(TextView) findViewById(R.id.TextView_driverCount);
        linearLayout_bottom=(LinearLayout) findViewById(R.id.LinearLayout_bottom);
		linearLayout_orderSuccess=(LinearLayout) findViewById(R.id.LinearLayout_orderSuccess);
		linearLayout_order=(LinearLayout) findViewById(R.id.LinearLayout_order);
		linearLayout_voice=(LinearLayout) findViewById(R.id.LinearLayout_voice);
		linearLayout_orderCancel=(LinearLayout) findViewById(R.id.LinearLayout_orderCancel);
		linearLayout_orderComplete=(LinearLayout) findViewById(R.id.LinearLayout_orderComplete);
		linearLayout_cancelOrder=(LinearLayout) findViewById(R.id.LinearLayout_cancelOrder);
		headButton=(Button) findViewById(R.id.Button_head);
		registerText=(TextView) findViewById(R.id.TextView_register);
		shiftButton=(Button) findViewById(R.id.Button_shift);	
		linearLayout_sendOrder=(LinearLayout) findViewById(R.id.LinearLayout_sendOrder);
		linearLayout_sendVoice=(LinearLayout) findViewById(R.id.LinearLayout_sendVoice);
		button_finishOrder=(Button) findViewById(R.id.Button_orderFinsh);
		driverName=(TextView) findViewById(R.id.TextView_driverName);
		driverStar=(TextView) findViewById(R.id.TextView_driverStar);
		driverName2=(TextView) findViewById(R.id.TextView_driverName2);
		driverStar2=(TextView) findViewById(R.id.TextView_driverStar2);
		Drawable star_yellow =getResources().getDrawable(R.drawable.star_yellow);
		star_yellow.setBounds(0, 0, dp20, dp20);
		driverStar.setCompoundDrawables(star_yellow,null,null,null);
		driverStar2.setCompoundDrawables(star_yellow,null,null,null);
		carDesc=(TextView) findViewById(R.id.TextView_carDesc);
		carNum=(TextView) findViewById(R.id.TextView_carNum);
		carDesc2=(TextView) findViewById(R.id.TextView_carDesc2);
		carNum2=(TextView) findViewById(R.id.TextView_carNum2);
		sendOrderActionCallbackListener=new SendOrderActionCallbackListener();
		sendVoiceActionCallbackListener=new SendVoiceActionCallbackListener();
		historyListView=(ListView) historyView.findViewById(R.id.ListView_historyOrderList);
		historyListView.setOnItemClickListener(new OrderOnItemClickListener());
		// The adapter reads historyOrderList straight from the activity. After that field changes,
		// notifyDataSetChanged must be called for the list to refresh.
		historyListViewAdapter=new HistoryListViewAdapter(this);
		historyListView.setAdapter(historyListViewAdapter);
		
		// Car and own-location icons are decoded once and scaled by zoomBitmap to the given sizes;
		// the resulting descriptors are reused for every marker.
		Bitmap carBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.car);
		Bitmap bitmap = zoomBitmap(carBitmap, 40, 24);
		BitmapDescriptor_car=BitmapDescriptorFactory.fromBitmap(bitmap);
		Bitmap locationBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.red);
		Bitmap mybitmap = zoomBitmap(locationBitmap, 20, 20);
		BitmapDescriptor_myLocation=BitmapDescriptorFactory.fromBitmap(mybitmap);
		ImageView_mac=(ImageView) findViewById(R.id.ImageView_mac);
		
		star1=findViewById(R.id.View_starOne);
		star2=findViewById(R.id.View_starTwo);
	    star3=findViewById(R.id.View_starThree);
	    star4=findViewById(R.id.View_starFour);
	    star5=findViewById(R.id.View_starFive);
	    starDesc=(TextView) findViewById(R.id.TextView_starDesc);
		
		// Restores the saved phone, password and mode. Only voice mode triggers a panel switch
		// here; in text mode the bottom panel keeps its layout defaults.
		setCurrentUserData();
		if(currentUser.getMode()==Mode_Voice){
			toVoice(null);
		}
	}
    
    
    @Override  
    public void onStart() {  
        super.onStart();  
        //开启定位
		if(!locationClient.isStarted()){
			locationClient.start();  
		}
		if(!isMapStatusListenerOn){
			baiduMap.setOnMapStatusChangeListener(new MyOnMapStatusChangeListener());
			isMapStatusListenerOn=true;
		}
		// The automatic update check runs once per activity instance, on the first onStart.
		if(!hasCheckUpdate){
			 checkUpdate(true);
			 hasCheckUpdate=true;
		}
    }
    
    @Override 
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        // View sizes are only known after layout, so popup sizing waits for the window to gain
        // focus. Example: a 100 px toolbar plus a 1500 px map gives a height of 1600, and a 1080
        // px wide map gives a width of 1080*2/3 = 720.
        if(isCreate){
        	int windowHeight=relativeLayout_toolbar.getHeight()+findViewById(R.id.RelativeLayout_baiduMap).getHeight();
            int windowWidth=findViewById(R.id.RelativeLayout_baiduMap).getWidth()*2/3;
        	infoPopup.setHeight(windowHeight);
	        infoPopup.setWidth(windowWidth);
	        infoPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	        infoPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        historyPopup.setHeight(windowHeight);
	        historyPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	        historyPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        complaintPopup.setHeight(windowHeight);
	        complaintPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	        complaintPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        	MapActivity.promptGPS(this);//检查gps
        	isCreate=false;
        }
    }
    
    /**
     * Shows a dialog only when the GPS provider is disabled. The positive button opens the
     * location settings screen. If no activity handles that, it falls back to the general settings
     * screen and ignores any failure there.
     */
    public static void promptGPS(final Activity activity) {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled=locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		if (!gpsEnabled)
		{
			  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			  builder.setMessage(activity.getString(R.string.opengps));
			  builder.setPositiveButton(activity.getString(R.string.ok),
			    new DialogInterface.OnClickListener()
			    {
			     @Override
			     public void onClick(DialogInterface dialogInterface, int which)
			     {
			      // 跳转到系统的位置设置界面
			      Intent intent = new Intent(
			        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			      try
			      {
			       activity.startActivityForResult(intent, 0);
			      } catch (ActivityNotFoundException ex)
			      {
			       // 找不到位置设置界面时打开系统设置
			       intent.setAction(android.provider.Settings.ACTION_SETTINGS);
			       try
			       {
			        activity.startActivity(intent);
			       } catch (Exception e1)
			       {
			       }
			      }

			     }
			    });
			  builder.setNeutralButton(activity.getString(R.string.cancel),
			    new DialogInterface.OnClickListener()
			    {

			     @Override
			     public void onClick(DialogInterface dialog, int which)
			     {
			     
			      dialog.dismiss();

			     }
			    });
			  builder.create().show();
			 }
	}
    
    //从后台获取服务器上的用户信息
    private void initLogin() {
		// With no stored phone or password, the register popup is opened through a posted runnable
		// rather than directly. Otherwise it logs in with the saved credentials.
		if(currentUser.getPhoneNum()==null||currentUser.getPassword()==null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					openRegister(null);
				}
			});
		}else{
			if(currentUser.getPhoneNum()!=null&&currentUser.getPassword()!=null){
				autoLogin(); //执行自动登陆
			}
		}
	}
	
    //自动登陆方法
	public  void autoLogin(){
		// On success, fields of an unfinished order returned by the server are copied into
		// currentOrder, the logged-in toolbar buttons are shown, and initOrder is posted so it
		// runs after this callback returns. A null result leaves currentOrder empty.
		action.loginByApp(currentUser.getPhoneNum(), currentUser.getPassword(), new ActionCallbackListener<OrderBO>() {
			@Override
			public void onSuccess(OrderBO result) {
				if(result!=null){
					currentOrder.setStatus(result.getStatus());
					currentOrder.setOrder_id(result.getOrder_id());
					currentOrder.setIp(result.getIp());
					currentOrder.setPort(result.getPort());
					currentOrder.setHeart(result.getHeart());
					currentOrder.setDriver_cnt(result.getDriver_cnt());
					currentOrder.setCar_desc(result.getCar_desc());
					currentOrder.setCar_licence(result.getCar_licence());						
					currentOrder.setStar(result.getStar());	
					currentOrder.setDriver_num(result.getDriver_num());	
					currentOrder.setName(result.getName());	
				}
				
				shiftButton.setVisibility(View.VISIBLE);
				headButton.setVisibility(View.VISIBLE);
				registerText.setVisibility(View.GONE);
				handler.post(new Runnable() {
					@Override
					public void run() {
						initOrder();
					}
				});
			}
			
			@Override
			public void onFailure(String errorEvent) {
				alert(null,errorEvent);
			}
		});
	}
    
    //根据当前用户的订单的状态，初始化当前活动
    public void initOrder(){ 
    	// Only an order with an id counts as unfinished. A waiting order shows the wait panel only
    	// if at least one driver can take it. A received order is set back to WAIT so the next
    	// driver message repeats the receive path in handleMessage_inner, which fills in driver
    	// details and the panel. The heartbeat restarts for any unfinished order.
    	if(currentOrder.getOrder_id()!=null){  						//说明有未完成的order
    		if(currentOrder.getStatus()==OrderBO.STATUS_WAIT){
    			if(currentOrder.getDriver_cnt()>0){
    				showOrderWait(); 								//订单处于STATUS_WAIT状态，并且有至少有司机可以接单
    			}
    		}else if(currentOrder.getStatus()==OrderBO.STATUS_RECEIVED){
    			currentOrder.setStatus(OrderBO.STATUS_WAIT); 
    		}
    		boundService.startUdpHeartbeatTimer(); 						//把心跳的定时器再打开
    	}
    }
    
    public void showOrderWait(){
    	// Plays the send sound, shows how many drivers got the order and switches the bottom panel
    	// to the cancelable waiting layout.
    	Voice.PlaySend();
		driverCount.setText(String.valueOf(currentOrder.getDriver_cnt())); 
		setBottomShow(Bottom_Order_Wait);
    }
    
    @Override  
    public void onResume() {  
        super.onResume();  
    }  
    
    @Override
    protected void onRestart() {  
        super.onRestart();  
    }  
    
    @Override  
    public void onStop() {  
        super.onStop();  
        // Stops location updates while the activity is not visible; onStart starts them again.
        if(locationClient.isStarted()){
        	 locationClient.stop();  
        }
    	
    }  
    
    @Override  
    public void onDestroy() { 
    	// Stops the heartbeat, cancels any running code countdown, unregisters the location
    	// listener and releases the geocoder before the superclass tears the activity down.
    	boundService.stopUdpHeartbeatTimer();
    	if(timer!=null){
    		timer.cancel();
    	}
    	locationClient.unRegisterLocationListener(mLocationListener);
    	mGeoCoder.destroy();
        super.onDestroy();  
    }  
    
    //初始化定位   
    private void initLocation() {
    	// Asks for high-accuracy bd09ll fixes every 3000 ms, with address, location description
    	// and POI data. MyLocationListener reads the description, city and province from each fix.
    	locationClient = new LocationClient(this);  
	    LocationClientOption option = new LocationClientOption();  
	    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); 			//定位模式为高精度定位
	    option.setCoorType("bd09ll"); 									//返回的定位结果是百度经纬度，默认值gcj02  
	    option.setScanSpan(3000); 										//扫描的时间间隔毫秒数
	    option.setIsNeedAddress(true); 									//返回详细地址
	    option.setOpenGps(true); 										//打开GPS  
	    option.setLocationNotify(true); 									//设置是否当GPS有效时按照1S1次频率输出GPS结果 
	    option.setIsNeedLocationDescribe(true); 							//设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到  
	    option.setIsNeedLocationPoiList(true); 							//设置是否需要POI结果，可以在BDLocation.getPoiList里得到  
	    option.setIgnoreKillProcess(false); 								//设置stop时是否忽略杀死定位进程  
	    option.SetIgnoreCacheException(false); 							//收集cache中的log日志  
	    option.setEnableSimulateGps(false); 								//是否允许模拟仿真  
	    locationClient.setLocOption(option);  
	    locationClient.registerLocationListener(mLocationListener); 		//注册监听函数 
    }
    
    
    //由该activity绑定的Service通知该activity绑定了Service后，调用的方法
    @Override
    public void NotifyServiceConnected(){
    	// Login is deferred until the bound service is connected, because initOrder and the order
    	// callbacks call boundService. hasInitLogin keeps it to one run even if this notification
    	// arrives again.
    	super.NotifyServiceConnected();
    	if(!hasInitLogin){ 												//如果没有初始化登陆，则执行初始化登陆操作
    		initLogin();
    		hasInitLogin=true;
    	}
    	
    }
    
    //初始化搜索模块,注册搜索事件   	
	private void initGeoCoder() { 
    	 // A single geocoder for the activity's lifetime; its results arrive in the two listener
    	 // methods below, and onDestroy destroys it.
    	 mGeoCoder = GeoCoder.newInstance();  
    	 mGeoCoder.setOnGetGeoCodeResultListener(this); 
	}
	
	@Override   
    public void onGetGeoCodeResult(GeoCodeResult result) {       
    }  
	
	@Override 
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed result is ignored, so the start button keeps its "searching" text. A
		// result in a different city from the current position only raises a toast and leaves
		// startPos unchanged. Otherwise nearby cars are listed for the new centre and startPos is
		// rebuilt from the result.
		if (result == null  || result.error != SearchResult.ERRORNO.NO_ERROR) {                                                   	
        } else{ 
        	if(currentPos.getCity()!=null&&(!result.getAddressDetail().city.equals(currentPos.getCity()))){
        		 showToast(getString(R.string.onlyLocalDeparture));
        	}else{
        		listNearbyCar(result.getLocation().latitude,result.getLocation().longitude);  //根据中心坐标更新实时司机位置
        		ReverseGeoCodeResult.AddressComponent addressComponent=result.getAddressDetail(); //着地点的详细信息
        		List<PoiInfo> poiList=result.getPoiList();
        		String addr=null;
        		if(poiList!=null&&poiList.size()>0){
        			// Address is district + street + street number, with the first POI name
        			// appended when there is one. Example: "A", "B", "3" and POI "C" give "AB3C".
        			addr=addressComponent.district+addressComponent.street+addressComponent.streetNumber+poiList.get(0).name;
        		}else{
        			addr=addressComponent.district+addressComponent.street+addressComponent.streetNumber;
        		}
        		startPos.setProvince(addressComponent.province);
        		startPos.setCity(addressComponent.city);
        		startPos.setLat(result.getLocation().latitude);
        		startPos.setLng(result.getLocation().longitude);
        		startPos.setAddr(addr);
        		startPosition.setText(addr);												//显示着车地点的地址信息
        		startPosition.setTextColor(context.getResources().getColor(R.color.selected_position));	//更改上车地点的字体颜色                   
        		
        		// The destination keeps the province and city of the chosen pickup, so toGetEndPos
        		// searches in that city.
        		endPos.setProvince(result.getAddressDetail().province);
        		endPos.setCity(result.getAddressDetail().city);
	       	   // Only applies while isFirstLoc is still true, that is, when a geocode result
	       	   // arrives before the first location fix.
	       	   if(isFirstLoc){ 																 	 	//用户当前位置
	       		   currentPos.setProvince(result.getAddressDetail().province);          
	       		   currentPos.setLat(result.getLocation().latitude);
	       		   currentPos.setLng(result.getLocation().longitude);
	       		   currentPos.setCity(result.getAddressDetail().city);
	       		   currentPos.setAddr(result.getAddress());
	       	   }
        	}
            
        }
	}
	
	//选择终点
	public void toGetEndPos(View v){
		// A null city means neither a fix nor a geocode result has filled endPos yet. Otherwise
		// the destination is sent to the suggestion screen with request code 2, which
		// onActivityResult matches.
		if(endPos.getCity()==null){ 												//说明网络失败，无法根据用户位置信息获取到详细城市信息
			alert(null,getString(R.string.errorCannotLocateCity)); 					//显示定位失败信息
		}else{
			Intent intent = new Intent(this, GetSuggestionResultActivity.class); 
    		Bundle bundle = new Bundle(); 
    		bundle.putSerializable("PositionBO", endPos); 							//传入目的地实体 
    		bundle.putSerializable("RequestCode", 2); 								//请求码
    		intent.putExtras(bundle);
    		startActivityForResult(intent, 2);
		}
	}
	
	//选择起点
	public void toGetStartPos(View v){  
		// Same as toGetEndPos, but for the pickup point with request code 1.
		if(startPos.getCity()==null){ 												//说明网络失败，无法根据用户位置信息获取到详细城市信息
			alert(null,getString(R.string.errorCannotLocateCity)); 					//显示定位失败信息
		}else{
		  Intent intent = new Intent(this, GetSuggestionResultActivity.class); 
		  Bundle bundle = new Bundle(); 
		  bundle.putSerializable("PositionBO", startPos); 							//传入上车地点实体 
		  bundle.putSerializable("RequestCode", 1); 								//请求码 
		  intent.putExtras(bundle);
		  startActivityForResult(intent, 1);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        // A selection is signalled by result code 1, not by RESULT_OK. The returned PositionBO
        // replaces startPos or endPos entirely, and its address is shown on the matching button.
        switch (requestCode) {
            case 1:// request code
               if (resultCode == 1) { 
                    startPos = (PositionBO)intent.getSerializableExtra("PositionBO"); 
                    startPosition.setText(startPos.getAddr()); 
                    startPosition.setTextColor(context.getResources().getColor(R.color.selected_position));                    
                }
               break;
            case 2:
                if (resultCode == 1) { 
                    endPos = (PositionBO)intent.getSerializableExtra("PositionBO"); 
                    endPosition.setText(endPos.getAddr()); 
                    endPosition.setTextColor(context.getResources().getColor(R.color.selected_position));             
                }
                break;
             default:
                 break;
        }
    }
	
	//获取附近车辆
	public void listNearbyCar(double lat,double lng){
		// While an order is in the RECEIVED state, the map is left alone so car markers do not
		// reappear beside the driver. Otherwise the old markers are removed and one marker is
		// added per returned user; a failure only shows a toast.
		action.listNearbyCar(lat, lng, new ActionCallbackListener<List<UserBO>>() {
			@Override
			public void onSuccess(List<UserBO> users) {
				if(currentOrder.getStatus()!=OrderBO.STATUS_RECEIVED){
					if(carList!=null){
						for(Marker marker:carList){
							marker.remove();
						}
					}
					for(UserBO user:users){
						LatLng point = new LatLng(user.getLat(), user.getLng()); 
						OverlayOptions option = new MarkerOptions() .position(point).icon(BitmapDescriptor_car); 
						Marker marker=(Marker) baiduMap.addOverlay(option); 
						marker.setRotate((float)0.0);
						carList.add(marker);
					}
				}
				
			}
			
			@Override
			public void onFailure(String errorEvent) {
				showToast(getString(R.string.noCarInfo));
			}
		});
	}
	
	//文本模式下说的是请求打车
	public void toRequestCar(View v){
		// Unregistered users get the register popup. Otherwise the send controls are disabled and
		// hasRequestOrder is set until SendOrderActionCallbackListener answers. The order is
		// written to the local database as WAIT right after the request, before the server's reply
		// is known.
		if(currentUser.getPhoneNum()==null||currentUser.getPassword()==null){
			showPopupWindowAtTop(registerPopup);
		}else if(!hasRequestOrder){
			linearLayout_sendOrder.setEnabled(false);
			linearLayout_sendVoice.setEnabled(false); 							//使打车信息的编辑控件不可用
			hasRequestOrder = true; 												//提示后面再点打车按钮没有响应 
			action.rentCarRequest(currentUser.getPhoneNum(), currentUser.getPassword(), startPos.getLat(),
					startPos.getLng(), startPos.getAddr(), endPos.getAddr(), 0, 0.0, 0.0, sendOrderActionCallbackListener);
			OrderBO orderBO=new OrderBO();
			orderBO.setType(OrderBO.TYPE_TEXT);
			orderBO.setStart(startPos.getAddr());
			orderBO.setEnd(endPos.getAddr());
			orderBO.setLat(startPos.getLat());
			orderBO.setLng(startPos.getLng());
			orderBO.setStatus(OrderBO.STATUS_WAIT);
			carDB.addOrder(orderBO);
		}
	}
	
	//取消本次订单
	public void cancelOrder(View v){
		// Asks for confirmation before cancelOrder() contacts the server.
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(this.getResources().getString(R.string.cancelOrder)); 
		builder.setMessage(this.getResources().getString(R.string.sureCancelOrder)); 
		builder.setIcon(R.drawable.question); 
		builder.setPositiveButton(R.string.updatepositive,  new android.content.DialogInterface.OnClickListener() { 
		            @Override
					public void onClick(DialogInterface dialog, int which) { 
		                 cancelOrder(); 
		                 dialog.dismiss(); 
		                } 
		}); 
		builder.setNegativeButton(R.string.updatenegative, new android.content.DialogInterface.OnClickListener() {  
		                              @Override
					public void onClick(DialogInterface dialog, int which) { 
		                                       dialog.dismiss(); 
		                           } 
		});
		Dialog noticeDialog = builder.create(); 
		noticeDialog.show();
	}
	
	//取消订单
	public void cancelOrder(){
		// The cancel control is disabled while the call is in flight. On success the heartbeat
		// stops, the send panel returns and currentOrder is replaced with an empty order. On
		// failure only the control is re-enabled.
		linearLayout_cancelOrder.setEnabled(false);
		action.CancelOrder(currentOrder.getOrder_id(), new ActionCallbackListener<Void>() {
			@Override
			public void onSuccess(Void data) {
				boundService.stopUdpHeartbeatTimer(); 
				linearLayout_cancelOrder.setEnabled(true);
				setBottomShow(Bottom_Order_Send);
				currentOrder=new OrderBO();
			}
			
			@Override
			public void onFailure(String errorEvent) {
				alert(null,errorEvent);
				linearLayout_cancelOrder.setEnabled(true);
			}
		});
	}
	
	//完成本次订单
	public void finishOrder(View v){ 
		// Confirmation dialog in front of finishOrder(), built the same way as the one for
		// cancelOrder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(this.getResources().getString(R.string.cancelOrder)); 
		builder.setMessage(this.getResources().getString(R.string.sureCancelOrder)); 
		builder.setIcon(R.drawable.question); 
		builder.setPositiveButton(R.string.updatepositive,  new android.content.DialogInterface.OnClickListener() { 
		            @Override
					public void onClick(DialogInterface dialog, int which) { 
		            	finishOrder(); 
		                dialog.dismiss(); 
		                } 
		}); 
		builder.setNegativeButton(R.string.updatenegative, new android.content.DialogInterface.OnClickListener() {  
		                              @Override
					public void onClick(DialogInterface dialog, int which) { 
		                                       dialog.dismiss(); 
		                           } 
		});
		Dialog noticeDialog = builder.create(); 
		noticeDialog.show();
	}
	
	//完成订单
	public void finishOrder(){
		// Closes the order through the same CancelOrder call. On success it also removes the
		// driver marker and sets the recorded voice length to zero before resetting currentOrder.
		button_finishOrder.setEnabled(false);
		action.CancelOrder(currentOrder.getOrder_id(), new ActionCallbackListener<Void>() {  				//这里的取消是成功取消
			@Override
			public void onSuccess(Void data) {
				boundService.stopUdpHeartbeatTimer(); 										//关闭心跳的定时器
				if(driverMarker!=null){
					driverMarker.remove(); 													//从百度地图中去掉司机的实时位置覆盖物
					driverMarker=null;
				}
				setBottomShow(Bottom_Order_Send);
				button_finishOrder.setEnabled(true);
				voice.setCodeDataLength(0);
				currentOrder=new OrderBO();
			}
			
			@Override
			public void onFailure(String errorEvent) {
				button_finishOrder.setEnabled(true);
				alert(null,errorEvent);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// The superclass handler is not called and false is returned for every key, so back
		// presses are handled only by exit().
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			exit();	
		}
		return false;
	}
	
	//按两次返回键退出
	public void exit() {
		// Two back presses within 2000 ms quit. Example: a press at t shows the toast; a press at
		// t+1500 finishes and calls System.exit(0), while a press at t+2500 shows the toast again
		// and restarts the window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
            showToast(getResources().getString(R.string.pressAgain));
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }
	
	//打开注册窗口
	public void openRegister(View v){
		// Resets the code button label in case a countdown changed it, and slides the bottom panel
		// away. RegisterPopupOnDismissListener brings the panel back when the popup closes.
		sendCodeButton.setText(getString(R.string.sendcode));
		linearLayout_bottom.setVisibility(View.GONE);
		linearLayout_bottom.startAnimation(TranslateAnimation_down_n2d);
		showPopupWindowAtTop(registerPopup);
	}
	
	
	//展示历史记录
	public void openHistory(View v){
		// History comes from the local database, not the server. A null list leaves the previous
		// contents in place and shows an alert.
		dismissPopupWindow(infoPopup);
		showPopupWindowAtBottom(historyPopup);
		List<OrderBO> list=carDB.loadOrders();
		if(list!=null){
			historyOrderList=list;
			historyListViewAdapter.notifyDataSetChanged();
		}else{
			alert(null,getString(R.string.getFailed));
		}
	}
	
	//展示投诉窗口
	public void openComplaint(View v){
		showPopupWindowAtBottom(complaintPopup);
		dismissPopupWindow(infoPopup);
	}
	
	//提交投诉内容
	public void submitComplaint(View v){
		// Text needs at least 20 characters: 19 is rejected and 20 is sent. After a successful
		// submit, another within 3000 ms is refused.
		String complaintText = ((EditText)complaintView.findViewById(R.id.EditText_complaint)).getText().toString(); 
		if(complaintText.length()>=20){
			if(System.currentTimeMillis()-lastTime<3000){
				alert(null,getString(R.string.fiveMinutesOnce));
			}else{
				action.SubmitSuggest(currentUser.getPhoneNum(), complaintText, new ActionCallbackListener<Void>() {
					@Override
					public void onSuccess(Void data) {
						lastTime=System.currentTimeMillis();
						alert(null,getString(R.string.submitSuccess));
						closeComplain(null);
					}
					
					@Override
					public void onFailure(String errorEvent) {
						alert(null,getString(R.string.submitFailed));
					}
				});
			}
		}else{
			alert(null,getString(R.string.moreThan20Words));
		}
		
	}
	
	//取消注册
	public void cancelRegister(View v){
		dismissPopupWindow(registerPopup);
	}
	
	//发送验证码
	public void sendCode(View v){
		// The countdown starts before the request is sent. Over 60000 ms with 1000 ms ticks, the
		// button shows the remaining seconds and is not clickable. A failure cancels the timer and
		// restores the button at once.
		final String phoneNum=register_phoneEditText.getText().toString();
		timer = new TimeCount(60000, 1000);
		timer.start();
		action.sendSmsCode4Register(phoneNum, new ActionCallbackListener<Void>() {
			@Override
			public void onSuccess(Void data) {}
			
			@Override
			public void onFailure(String errorEvent) {
				alert(null,errorEvent);
				timer.cancel();
				sendCodeButton.setText(getString(R.string.sendcode));
				sendCodeButton.setClickable(true);
			}
		});
	}
	
	//注册
	public void register(View v){
		// The password is six uppercase letters drawn with SecureRandom, one of 26^6 = 308,915,776
		// combinations. It is saved to preferences only after the server accepts the registration,
		// then read back by setCurrentUserData before autoLogin uses it.
		final String phoneNum=register_phoneEditText.getText().toString();
		final String code=register_codeEditText.getText().toString();
		final String alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String temp="";
		SecureRandom random=new SecureRandom();
		for(int i=0;i<6;i++){
			temp=temp+alphabet.charAt(random.nextInt(26));					//生成6位随机字母作为密码
		}
		final String password=temp; 
		registerButton.setEnabled(false);
		action.registerByPhone(phoneNum,code,password, new ActionCallbackListener<UserBO>() {
			@Override
			public void onSuccess(UserBO data) {
				saveSharedPreferences("phoneNum", phoneNum);
				saveSharedPreferences("password", password); 
				setCurrentUserData();
				dismissPopupWindow(registerPopup);
				autoLogin();
				alert(getString(R.string.registersuccess),getString(R.string.welcome));
				registerButton.setEnabled(true);
			}
			
			@Override
			public void onFailure(String errorEvent) {
				alert(null,errorEvent);
				registerButton.setEnabled(true);
			}
		});
	}
	
	//在下方展示弹出窗口
	public void showPopupWindowAtBottom(PopupWindow popupWindow){
		// Anchors to the toolbar's window and places the popup at the bottom of the screen, where
		// the full-height history and complaint popups appear.
		popupWindow.showAtLocation(relativeLayout_toolbar, Gravity.BOTTOM, 0, 0); 
	}
	
	//在上方展示弹出窗口
	public void showPopupWindowAtTop(PopupWindow popupWindow){
		// Shows the popup as a dropdown just below the toolbar, as used for the register popup.
		popupWindow.showAsDropDown(relativeLayout_toolbar); 
	}
	
	//关闭弹出窗口
	public void dismissPopupWindow(PopupWindow popupWindow){
		popupWindow.dismiss();
	}
	
	/**
	 * Message codes: 0 carries an OrderBO driver update, 2 means the trip is finished, and 3
	 * carries toast text from showToast.
	 */
	public void handleMessage_inner(Message msg){
		if(msg.what==0){							//收到的订单消息
			OrderBO order=(OrderBO) msg.obj;
			// The driver position is copied on every RECEIVED message. Driver details, the sound,
			// the database state and the panel switch only happen on the first one, while
			// currentOrder is not yet RECEIVED.
			if(order.getStatus()==OrderBO.STATUS_RECEIVED){
				currentOrder.setLat(order.getLat());							//司机车辆的位置
				currentOrder.setLng(order.getLng());
				if(currentOrder.getStatus()!=OrderBO.STATUS_RECEIVED){
					carDB.setLastNoteState(OrderBO.STATUS_RECEIVED);
					Voice.PlayRecv();
					currentOrder.setName(order.getName());	
					currentOrder.setStar(order.getStar());							//司机的星星个数
					currentOrder.setCar_desc(order.getCar_desc());
					currentOrder.setCar_licence(order.getCar_licence());
					currentOrder.setDriver_num(order.getDriver_num());	
					currentOrder.setStatus(OrderBO.STATUS_RECEIVED);	
					if(carList!=null){ 												//车辆列表中的车从地图里去除
						for(Marker marker:carList){
							marker.remove();
						}
					}
					if(currentOrder.getName()==null){
						driverName.setText(getResources().getString(R.string.driverNameDefault));
					}else{
						driverName.setText(currentOrder.getName());
					}
					driverStar.setText(currentOrder.getStar());
					carDesc.setText(
							(new StringBuilder()).append(getResources().getString(R.string.carDesc)).append(" : ").append(currentOrder.getCar_desc()).toString()
							);
					carNum.setText(
							(new StringBuilder()).append(getResources().getString(R.string.carNum)).append(" : ").append(currentOrder.getCar_licence()).toString()
							);
					setBottomShow(Bottom_Order_Receive);
				}
				// The driver marker is created on the first position and moved afterwards, so only
				// one driver marker is on the map at a time.
				if(currentOrder.getLat()!=null&&currentOrder.getLng()!=null){ 				//这里是司机传回定位信息，实时在地图上显示司机位置
					LatLng point = new LatLng(currentOrder.getLat(), currentOrder.getLng()); 
					if(driverMarker==null){
						OverlayOptions option = new MarkerOptions().position(point).icon(BitmapDescriptor_car); 
						driverMarker=(Marker) baiduMap.addOverlay(option);
						driverMarker.setRotate((float)0.0);
					}else{
						driverMarker.setPosition(point);
					}
				}
			}
		}else if(msg.what==2){					//订单结束，用户完成了本次订单
			// Trip end stops the heartbeat, stores FINISHED locally, fills the second set of
			// driver views from the details already in currentOrder, removes the driver marker and
			// shows the rating panel.
			boundService.stopUdpHeartbeatTimer();
			currentOrder.setStatus(OrderBO.STATUS_FINISHED);
			carDB.setLastNoteState(OrderBO.STATUS_FINISHED);
			Voice.PlayRecv();
			if(currentOrder.getName()==null){
				driverName2.setText(getResources().getString(R.string.driverNameDefault));
			}else{
				driverName2.setText(currentOrder.getName());
			}
			driverStar2.setText(currentOrder.getStar());					//以前的司机的星星个数
			carDesc2.setText(
					(new StringBuilder()).append(getResources().getString(R.string.carDesc)).append(" : ").append(currentOrder.getCar_desc()).toString()
					);
			carNum2.setText(
					(new StringBuilder()).append(getResources().getString(R.string.carNum)).append(" : ").append(currentOrder.getCar_licence()).toString()
					);
			if(driverMarker!=null){
				driverMarker.remove();
				driverMarker=null;
			}
			setBottomShow(Bottom_Order_Finish);
		}else if(msg.what==3){					//显示通知
			// One Toast is reused. Replacing its text makes a burst of messages update a single
			// toast, placed above the bottom panel by that panel's current height.
			if(toast==null){ 								//判断一下,防止连续不停的弹出
				toast = Toast.makeText(this, (String)msg.obj, Toast.LENGTH_LONG); 
			}
			toast.setText((String)msg.obj); 		//这里要改变Toast显示的文本内容,否则还是会显示前面的
			int yOffSet=linearLayout_bottom.getHeight();
			toast.setGravity(Gravity.BOTTOM, 0, yOffSet); 	//设置toast在底部并向上偏移    
            toast.show(); 									//显示Toast  
		}
		
	}
	
	//获取SharedPerferences中的信息
	public void setCurrentUserData(){
		// Reads the app's private settings file. A missing phone or password stays null, which
		// every login check treats as unregistered. A missing mode defaults to "0", which is text
		// mode.
		SharedPreferences settings = getSharedPreferences("JaltatixCarSettingFile", Context.MODE_PRIVATE);  
		currentUser.setPhoneNum(settings.getString("phoneNum", null));	
		currentUser.setPassword(settings.getString("password", null));
		currentUser.setMode(Integer.valueOf(settings.getString("mode", "0")));				
	}   
	
	//切换到语音
	public void toVoice(View v){
		// Persists voice mode and redraws the send panel. Also called from initViews with a null
		// view when the saved mode is voice.
		currentUser.setMode(Mode_Voice);
		saveSharedPreferences("mode",String.valueOf(Mode_Voice));
		setBottomShow(Bottom_Order_Send);
	}
	
	//切换到键盘
	public void toKeyBoard(View v){
		// Persists text mode and redraws the send panel so the text order layout replaces the
		// voice one.
		currentUser.setMode(Mode_Text);
		saveSharedPreferences("mode",String.valueOf(Mode_Text));	
		setBottomShow(Bottom_Order_Send);
	}
	
	//播放语音的按钮响应事件
	public void playVoice(View v){
		// Plays the current recording back so it can be checked before sending.
		voice.StartPlay();
	}
	
	//发送语音
	public void sendVoice(View v){
		// Checks run in order: not registered, nothing recorded (length 0 or less), too short
		// (below MinVoiceLength, e.g. 150 fails), then a request already pending. Only after all
		// of them are passed is the voice order sent and stored locally as WAIT.
		if(currentUser.getPhoneNum()==null||currentUser.getPassword()==null){
			showPopupWindowAtTop(registerPopup);
		}else{
			if(voice.GetRecordLength()<=0){
				alert(null,getString(R.string.pleaseSpeak));
			}else if(voice.GetRecordLength()<MinVoiceLength){
				alert(null,getString(R.string.voiceTooShort));
			}else if(!hasRequestOrder){
				linearLayout_sendOrder.setEnabled(false);
				linearLayout_sendVoice.setEnabled(false); 				//使打车信息的编辑控件不可用
				hasRequestOrder = true; 								//提示后面再点打车按钮没有响应 
				action.rentCarByVoiceRequest(currentUser.getPhoneNum(), currentUser.getPassword(), startPos.getLat(),
						startPos.getLng(), 0, voice.GetRecordData(), voice.GetRecordLength(), sendOrderActionCallbackListener);
				OrderBO orderBO=new OrderBO();
				orderBO.setType(OrderBO.TYPE_VOICE);
				orderBO.setLat(startPos.getLat());
				orderBO.setLng(startPos.getLng());
				orderBO.setData(voice.GetRecordData());
				orderBO.setDataLength(voice.GetRecordLength());
				orderBO.setStatus(OrderBO.STATUS_WAIT);
				carDB.addOrder(orderBO);
			}
		}
		
	}
	
	//给打车成功后的司机打电话
	public void callPhone(View v){
		 // ACTION_DIAL only opens the dialer with the driver's number filled in; the user still
		 // places the call.
		 Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+currentOrder.getDriver_num()));
		 startActivity(intent); 
	}
	
	//给打车成功后的司机发送短信
	public void sendSMS(View v){
		// Opens the messaging app addressed to the driver's number from currentOrder.
		Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+currentOrder.getDriver_num())); 
		startActivity(intent);
	}
	
	//显示android提示信息
	public void showToast(String info){
		// Routes toast text through the handler as code 3, so callbacks show toasts through
		// handleMessage_inner instead of creating Toasts themselves.
		Message msg = new Message(); 
		msg.what = 3;  												//显示消息
		msg.obj=info; 
		handler.sendMessage(msg);
	}
	
	//根据不同的订单状态显示不同的布局
	public void setBottomShow(int orderState){
		// All five bottom layouts are hidden first, so exactly one is visible for a known state
		// and none for any other value. Map gestures are turned off in the wait state and back on
		// only in the send state, so the received and finished panels keep them off.
		linearLayout_order.setVisibility(View.GONE);
		linearLayout_voice.setVisibility(View.GONE);
		linearLayout_orderSuccess.setVisibility(View.GONE);
		linearLayout_orderCancel.setVisibility(View.GONE); 
		linearLayout_orderComplete.setVisibility(View.GONE);
		if(orderState==Bottom_Order_Send){
			baiduMap.getUiSettings().setAllGesturesEnabled(true);
			if(currentUser.getMode()==Mode_Text){
				linearLayout_order.setVisibility(View.VISIBLE);					//显示文本模式输入
			}else{
				linearLayout_voice.setVisibility(View.VISIBLE);;				//显示语音交谈模式
			}
		}else if(orderState==Bottom_Order_Wait){						//发送订单成功，等待响应的状态
			baiduMap.getUiSettings().setAllGesturesEnabled(false);
			linearLayout_orderCancel.setVisibility(View.VISIBLE); 
			linearLayout_orderCancel.startAnimation(TranslateAnimation_up_d2n);
		}else if(orderState==Bottom_Order_Receive){						//打车成功
			linearLayout_orderSuccess.setVisibility(View.VISIBLE); 
			linearLayout_orderSuccess.startAnimation(TranslateAnimation_up_d2n);
		}else if(orderState==Bottom_Order_Finish){
			linearLayout_orderComplete.setVisibility(View.VISIBLE); 
			linearLayout_orderComplete.startAnimation(TranslateAnimation_up_d2n);
		}		
	}
	
	//提交星星评分并重置订单
	public void completeOrder(View v){
		// A rating is sent only if at least one star was picked, and its result is not awaited.
		// The stars, rating text, voice length and currentOrder are reset whether or not the
		// rating succeeds.
		if(starCount>0){
			action.commentDriver(currentOrder.getOrder_id(), new StringBuilder().append(starCount).toString(), new ActionCallbackListener<Void>() {
				@Override
				public void onSuccess(Void data) {
				}
				
				@Override
				public void onFailure(String errorEvent) {
					alert(null,errorEvent);
				}
			});
		}
		star1.setBackgroundResource(R.drawable.star_gray);
		star2.setBackgroundResource(R.drawable.star_gray);
		star3.setBackgroundResource(R.drawable.star_gray);
		star4.setBackgroundResource(R.drawable.star_gray);
		star5.setBackgroundResource(R.drawable.star_gray);
		starDesc.setText("");
		starDesc.setVisibility(View.GONE);
		starCount=0;
		setBottomShow(Bottom_Order_Send);
		voice.setCodeDataLength(0);
		currentOrder=new OrderBO();											//初始化当前订单
	}
	
	//弹出窗口提示
	public void alert(String title,String info){
		// A null title falls back to the generic prompt title. The message goes into a custom view
		// whose OK button dismisses the dialog held in alertDialog, a field each call overwrites.
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setIcon(R.drawable.icon2x); 
		if(title!=null){
			builder.setTitle(title); 
		}else{
			builder.setTitle(getString(R.string.prompt)); 
		}
		View view=getLayoutInflater().inflate(R.layout.alert_view, null);
		TextView TextView_message=(TextView) view.findViewById(R.id.TextView_message);
		TextView_message.setText(info);
		Button Button_ok=(Button) view.findViewById(R.id.Button_ok);
		Button_ok.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(alertDialog!=null){
					alertDialog.dismiss();
				}
			}
		});
		builder.setView(view);
		alertDialog=builder.create();
		alertDialog.show();
	}
	
	//把地图移动到当前位置
	public void toMyPosition(View v){
		// myLatLng is set by the first location fix. Any exception from the map call is caught and
		// ignored.
		MapStatus.Builder builder = new MapStatus.Builder(); 
    	builder.target(myLatLng);
    	try{
    		baiduMap.animateMapStatus(MapStatusUpdateFactory 
    				.newMapStatus(builder.build())); 
    	}catch(Exception e){}
	}
	
	//使个人信息窗口可见
	public void openInfo(View v){
		// Without a phone number the register popup opens instead. Otherwise the info popup slides
		// in from the left over a gray overlay, which InfoPopupOnDismissListener hides again.
		if(currentUser.getPhoneNum()==null){
			openRegister(null);
		}else{
			currentPhoneNumberTextView.setText(currentUser.getPhoneNum());
			infoPopup.showAtLocation(relativeLayout_toolbar, Gravity.LEFT, 0, 0);
			grayLayout=findViewById(R.id.View_gray_layout);
			grayLayout.setVisibility(View.VISIBLE);
		}
	}
	
	//关闭个人信息窗口
	public void closeInfo(View v){
		dismissPopupWindow(infoPopup);
	}
	
	//关闭历史记录窗口
	public void closeHistory(View v){
		dismissPopupWindow(historyPopup);
	}
	
	//清除历史订单
	public void cleanHistory(View v){
		// Deletes every stored order and nulls the list, so the adapter reports zero rows until
		// openHistory loads again.
		carDB.deleteOrders();
		historyOrderList=null;
		historyListViewAdapter.notifyDataSetChanged();
	}
	
	//关闭投诉建议窗口
	public void closeComplain(View v){
		// Besides closing the popup, clears the complaint text, so after a successful submit the
		// next complaint starts empty.
		dismissPopupWindow(complaintPopup);
		complaintContent=(EditText) complaintView.findViewById(R.id.EditText_complaint);
		complaintContent.setText("");
	}
	
	
	//使个人信息窗口消失
	class InfoPopupOnDismissListener implements PopupWindow.OnDismissListener
	{
		@Override
		public void onDismiss() {
			// Hides the gray overlay that openInfo showed; the info popup can only be opened
			// through openInfo, so the overlay has been looked up before this runs.
			grayLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Registered on the map but takes no action when the map finishes loading.
	 */
	class MyOnMapLoadedCallback implements BaiduMap.OnMapLoadedCallback {
		@Override
		public void onMapLoaded() {
		}  
    }
	
	//位置监听器
	public class MyLocationListener implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// Every fix updates the map's location data and currentPos. The first fix also centres
			// the map at zoom 18, seeds startPos and endPos from it, and adds the own-location
			// marker with z-index 999 so it draws above car markers. That marker is placed once
			// and is not moved by later fixes.
			if (location != null)
			{
				MyLocationData locData = new MyLocationData.Builder() 
		        .latitude(location.getLatitude())
		        .longitude(location.getLongitude()) 
		        .build();	
				baiduMap.setMyLocationData(locData);
				currentPos.setLat(location.getLatitude());          
				currentPos.setLng(location.getLongitude());
				currentPos.setAddr(location.getLocationDescribe());
				currentPos.setCity(location.getCity());
				currentPos.setProvince(location.getProvince());
				
				// 第一次定位时，将地图位置移动到当前位置
				if (isFirstLoc)
				{
					myLatLng=new LatLng(location.getLatitude(),location.getLongitude());
					MapStatus.Builder builder = new MapStatus.Builder(); 
			        builder.target(myLatLng).zoom(18.0f);
			        try{
			        	baiduMap.animateMapStatus(MapStatusUpdateFactory 
			        			.newMapStatus(builder.build())); 
			        }catch(Exception e){}
					
			        startPos.setCity(location.getCity());
					startPos.setLat(location.getLatitude());
					startPos.setLng(location.getLongitude());	
					startPos.setAddr(location.getLocationDescribe());
					startPos.setProvince(location.getProvince());
					
					endPos.setCity(location.getCity());
					endPos.setProvince(location.getProvince());
					
					startPosition.setText(location.getLocationDescribe());
					startPosition.setTextColor(context.getResources().getColor(R.color.selected_position)); 
					
			        OverlayOptions options=new MarkerOptions().position(myLatLng)  //显示用户当前位置的覆盖物
			        .icon(BitmapDescriptor_myLocation);
			        Marker marker=(Marker) baiduMap.addOverlay(options); 
			        marker.setZIndex(999);

					// Nearby cars are first requested here for the pickup point. Later requests
					// come from reverse-geocode results after the map is moved.
					listNearbyCar(startPos.getLat(),startPos.getLng());
					
					isFirstLoc = false;
				}
			}
		}	
	}  
	
	
	
	private class HistoryListViewAdapter extends BaseAdapter{
		/**
		 * Ignores the context argument; rows are inflated with the activity's own layout inflater.
		 */
		public HistoryListViewAdapter(Context context){
			
		}
		
		@Override
		public int getCount() {
			// A null list reports zero rows, which also covers the state after cleanHistory.
			return historyOrderList!=null?historyOrderList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return historyOrderList!=null?historyOrderList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(historyOrderList==null){
				convertView=null;
			}else{
				// Icon fonts are set only when a row view is first inflated; recycled views keep
				// them.
				if(convertView==null){
					convertView= getLayoutInflater().inflate(R.layout.item_order, null);
					LinearLayout LinearLayout_order_text=(LinearLayout) convertView.findViewById(R.id.LinearLayout_order_text); 
					LinearLayout LinearLayout_order_voice=(LinearLayout) convertView.findViewById(R.id.LinearLayout_order_voice);
					TextView TextView_voice_font=(TextView) LinearLayout_order_voice.findViewById(R.id.TextView_voice_font);
					TextView TextView_time_font=(TextView) LinearLayout_order_voice.findViewById(R.id.TextView_time_font);
					TextView_voice_font.setTypeface(typeface);
					TextView_time_font.setTypeface(typeface);
					TextView TextView_start_font=(TextView) LinearLayout_order_text.findViewById(R.id.TextView_start_font);
					TextView TextView_end_font=(TextView) LinearLayout_order_text.findViewById(R.id.TextView_end_font);
					TextView TextView_time2_font=(TextView) LinearLayout_order_text.findViewById(R.id.TextView_time_font);
					TextView_start_font.setTypeface(typeface);
					TextView_end_font.setTypeface(typeface);
					TextView_time2_font.setTypeface(typeface);
				}
				// Rows are shown newest first: with 5 orders, position 0 maps to index 4 and
				// position 4 to index 0.
				OrderBO order=historyOrderList.get(historyOrderList.size()-position-1);
				LinearLayout LinearLayout_order_text=(LinearLayout) convertView.findViewById(R.id.LinearLayout_order_text); 
				LinearLayout LinearLayout_order_voice=(LinearLayout) convertView.findViewById(R.id.LinearLayout_order_voice);
				if(order.getType()==OrderBO.TYPE_TEXT){
					LinearLayout_order_text.setVisibility(View.VISIBLE);
					LinearLayout_order_voice.setVisibility(View.GONE);
					TextView start=(TextView) LinearLayout_order_text.findViewById(R.id.TextView_start);
					TextView end=(TextView) LinearLayout_order_text.findViewById(R.id.TextView_end);
					TextView time=(TextView) LinearLayout_order_text.findViewById(R.id.TextView_time);
					start.setText(order.getStart());
					end.setText(order.getEnd());
					// The stored time is shown with its "T" separator replaced by a space.
					time.setText(order.getTime().replace("T", " "));
					// Text rows carry no tag, so tapping them does nothing. Voice rows are tagged
					// with the order id as an Integer for OrderOnItemClickListener.
					convertView.setTag(null);
				}else if(order.getType()==OrderBO.TYPE_VOICE){
					LinearLayout_order_text.setVisibility(View.GONE);
					LinearLayout_order_voice.setVisibility(View.VISIBLE);
					TextView time=(TextView) LinearLayout_order_voice.findViewById(R.id.TextView_time);
					time.setText(order.getTime().replace("T", " "));
					convertView.setTag(Integer.valueOf(order.getOrder_id()));
				}
			}
			return convertView; 
		}
		 
	}
	
	class RegisterPopupOnDismissListener implements PopupWindow.OnDismissListener
	{
		@Override
		public void onDismiss() {
			// Undoes openRegister: the bottom panel becomes visible again and slides up.
			linearLayout_bottom.setVisibility(View.VISIBLE);
			linearLayout_bottom.startAnimation(TranslateAnimation_up_d2n);
		}
	}
	
	
	
	//历史记录窗口的监听器
	class OrderOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Only tagged voice rows react. The id in the tag fetches the stored recording, and
			// nothing plays if none is found.
			if(view.getTag()!=null){
				VoiceBO voiceBO=carDB.getNoteVoice((Integer) view.getTag());
				if(voiceBO!=null){
					voice.StartPlay(voiceBO.getVoiceData());
				}
			}
		}
	}
	
	 class MyOnMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener
    {
		@Override
		public void onMapStatusChangeStart(MapStatus status) {
			// Shows a placeholder in the start button from the moment a drag begins until the
			// geocode result replaces it.
			startPosition.setText(getString(R.string.searchingLocation));
		}
		
		@Override
		public void onMapStatusChange(MapStatus status) {
		}
		
		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
			// Reverse-geocodes the final map centre; the answer comes back in
			// onGetReverseGeoCodeResult, which updates the pickup address.
			mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(status.target));
		}
    }
	 
	 //发送验证码按钮的倒计时器
	 class TimeCount extends CountDownTimer 
	    {    
	        /**
	         * Countdown for the send-code button, started by sendCode.
	         */
	        public TimeCount(long millisInFuture, long countDownInterval) {    
	            super(millisInFuture, countDownInterval);
	        }
	        
	        @Override    
	        public void onFinish() {
	        	// When the countdown ends, the original label returns and the button can be tapped
	        	// again.
	        	sendCodeButton.setText(getString(R.string.sendcode));
	            sendCodeButton.setClickable(true); 
	        }
	        
	        @Override    
	        public void onTick(long millisUntilFinished) {
	        	// Shows whole seconds left, rounded down by integer division. Example: 59400 ms
	        	// left shows 59 followed by the seconds label.
	        	sendCodeButton.setClickable(false);
	            sendCodeButton.setText(millisUntilFinished / 1000+getString(R.string.second));
	        }
	    }
	 
	 class SendOrderActionCallbackListener implements ActionCallbackListener<OrderBO>
	 {
		 @Override
			public void onSuccess(OrderBO data) {
				// An order counts as placed only if at least one driver received it. Its id and
				// the ip, port and heartbeat values go into currentOrder before the heartbeat
				// timer starts. With zero drivers an alert is shown and no order is kept.
				if(data.getDriver_cnt()>0){
					currentOrder.setOrder_id(data.getOrder_id());
					currentOrder.setDriver_cnt(data.getDriver_cnt());
					currentOrder.setIp(data.getIp());
					currentOrder.setPort(data.getPort());
					currentOrder.setHeart(data.getHeart());
					currentOrder.setStatus(OrderBO.STATUS_WAIT);
					showOrderWait();
					boundService.startUdpHeartbeatTimer();			//打开心跳计时器
				}else{
					alert(null,getResources().getString(R.string.callCarFailed)+ "," +getResources().getString(R.string.noDriver));
				}
				// Both outcomes release the duplicate-request guard and re-enable the send
				// controls.
				hasRequestOrder = false; 
				linearLayout_sendOrder.setEnabled(true);
				linearLayout_sendVoice.setEnabled(true);
			}
			
			@Override
			public void onFailure(String errorEvent) {
				hasRequestOrder = false; 
				linearLayout_sendOrder.setEnabled(true);
				linearLayout_sendVoice.setEnabled(true);
				alert(null,errorEvent);
			}
	 }
	 
	 class SendVoiceActionCallbackListener implements ActionCallbackListener<Void>
	 {
		 /**
		  * Voice messages to the driver need no action on success; failures raise an alert.
		  */
		 @Override
			public void onSuccess(Void data) {
			}
			
			@Override
			public void onFailure(String errorEvent) {
				alert(null,errorEvent);
			}
	 }
	 
	 //自动检测当前用户更新
	public void checkUpdate(final boolean auto){
		// Parses the version XML and compares its code with the installed one. A newer version
		// always prompts when checked manually. An automatic check skips the version the user
		// chose to ignore. Example: server 12, installed 10, ignored 12 is silent when automatic
		// and prompts when manual. Toasts for "up to date" and errors appear only in manual
		// checks.
		action.getServerVersion(new ActionCallbackListener<String>() {
			@Override
			public void onSuccess(String xml) {
				InputStream is = CommonUtil.getStringStream(xml);
				try {
					serverVersion = UpdateParser.parser(is);
					int serverVersionCode=serverVersion.getVersion();
					if(serverVersionCode>getVersionCode()){
						int ignoreVersionCode=0;
						String ignoreVersionCodeString=loadSharedPreferences("ignoreVersionCode");
						if(ignoreVersionCodeString!=null){
							ignoreVersionCode=Integer.valueOf(ignoreVersionCodeString);
						}
						if(auto){
							//说明是自动检查版本更新
							if(ignoreVersionCode!=serverVersionCode){
								showNoticeDialog();
							}
						}else{
							showNoticeDialog();
						}
					}else if(!auto){
						showToast(getString(R.string.isNew));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(!auto){
						showToast(getString(R.string.errorResponseFailed));
					}
				}
			}
			
			@Override
			public void onFailure(String errorEvent) {
				if(!auto){
					showToast(errorEvent);
				}
			}
		});
	}
	 
	 //显示升级对话框
	private void showNoticeDialog() {
		// The positive button starts the download, the negative one just closes, and the neutral
		// one saves this version code as ignored so automatic checks skip it. Button colours are
		// set after show(), because the buttons are obtained from the dialog once it is showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(serverVersion.getTitle()); 
		builder.setMessage(serverVersion.getInfo()); 
		builder.setIcon(R.drawable.download); 
		builder.setPositiveButton(R.string.ok,  new android.content.DialogInterface.OnClickListener() { 
		            @Override
					public void onClick(DialogInterface dialog, int which) { 
		                 dialog.dismiss(); 
		                 showDownloadDialog(); //显示下载对话框 
		                } 
		}); 
		builder.setNegativeButton(R.string.updatenegative, new android.content.DialogInterface.OnClickListener() {  
		                              @Override
					public void onClick(DialogInterface dialog, int which) { 
		                                       dialog.dismiss(); 
		                           } 
		});
		builder.setNeutralButton(R.string.ingore, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				saveSharedPreferences("ignoreVersionCode", String.valueOf(serverVersion.getVersion()));
			}
		});
		AlertDialog noticeDialog = builder.create(); 
		noticeDialog.show();
		noticeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.info));
		noticeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.info));
		noticeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.info));
	}
	
		//显示下载对话框
		private void showDownloadDialog() {
		    // The progress dialog cannot be dismissed by back or outside taps. Only its cancel
		    // button closes it, setting cancelUpdate so the download loop stops after its current
		    // chunk.
		    View_progress=getLayoutInflater().inflate(R.layout.softupdate_progress, null);
			mProgress = (ProgressBar) View_progress.findViewById(R.id.update_progress);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.downloading);
			builder.setIcon(R.drawable.download);
			builder.setView(View_progress); 
			builder.setNegativeButton(R.string.cancelDownload, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									cancelUpdate = true; //设置取消状态
								} 
			 }); 
			mDownloadDialog = builder.create(); 
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setCanceledOnTouchOutside(false);
			mDownloadDialog.show(); 
			Button negativeButton = mDownloadDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			negativeButton.setTextColor(getResources().getColor(R.color.info));
			downloadApk(); //下载文件 
		}
	
	 
	 //下载apk的线程
	private class DownloadApkThread extends Thread { 
		        /**
		         * Clears cancelUpdate, downloads into the download directory on external storage,
		         * and dismisses the progress dialog whether the download completes, stops or
		         * throws.
		         */
		        @Override
			public void run() { 
		        	Log.e("downloadApkThread","execute"+serverVersion.getUrl());
		                 cancelUpdate = false;
	                try {
	                        if (Environment.getExternalStorageDirectory() != null) { 
	                                URL url = new URL(serverVersion.getUrl()); 
	                                HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
	                                conn.connect(); 
	                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                                        int length = conn.getContentLength(); 
	                                        InputStream is = conn.getInputStream(); 
	                                        mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+"download";
	                                        File file = new File(mSavePath); 
	                                        if (!file.exists()) 
	                                                file.mkdir(); 
	                                        
	                                        File apkFile = new File(mSavePath, serverVersion.getName()); 
	                                        // Rejects a server-supplied name that would resolve
	                                        // outside the download directory (for example one with
	                                        // "../"), closing the stream and connection before
	                                        // throwing.
	                                        if (!apkFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
	                                                is.close();
	                                                conn.disconnect();
	                                                throw new IOException("Invalid file name: " + serverVersion.getName());
	                                        }
	                                        FileOutputStream fos = new FileOutputStream(apkFile); 
	                                        int count = 0; 
	                                        byte[] buf = new byte[1024]; 
	                                        // Reads 1024-byte chunks and updates the percentage.
	                                        // Example: 512000 of 1024000 bytes gives 50. A read of
	                                        // zero or less ends the stream and installs the file;
	                                        // a cancel breaks out without installing.
	                                        while (true) { 
	                                                int numread = is.read(buf);
	                                                count += numread; 
	                                                progress = (int) (((float) count / length) * 100); 
	                                                mProgress.setProgress(progress);
	                                                if (numread <= 0) { 
	                                                         installApk(apkFile); //下载完成通知安装
	                                                         break; 
	                                                } 
	                                                fos.write(buf, 0, numread);
	                                                if (cancelUpdate) 
	                                                         break; 
	                                        } 
	                                        Log.e("apkFile",""+apkFile.length());
	                                        fos.close(); 
	                                        is.close(); 
	                                }else{
	                                	Log.e("getResponseCode",""+conn.getResponseCode());
	                                }
	                                conn.disconnect(); 
	                        } 
	                } catch (MalformedURLException e) {
	                        e.printStackTrace();
	                } catch (IOException e) { 
	                        e.printStackTrace();
	                } 
	                mDownloadDialog.dismiss();
	        }
	}
	 
	 	//下载应用文件 
		private void downloadApk() { 
			 downloadApkThread=new DownloadApkThread();
		     downloadApkThread.start();
		}
		
		//安装APK文件
		private void installApk(File apkfile){
		         // Does nothing if the file is missing. Otherwise it opens the APK with the
		         // package-archive MIME type, in a new task.
		         if (!apkfile.exists())  
		              return; 
		         Intent i = new Intent(Intent.ACTION_VIEW);  
		         i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         startActivity(i); 
		     
	    }

	    @Override
		public boolean onTouch(View view, MotionEvent event) {
	    	// Two push-to-talk targets. On release, each waits 300 ms on the touch thread before
	    	// stopping the recorder. Button_speak keeps the recording for a voice order, with
	    	// setPlay(true). LinearLayout_speak, used during a trip, sends it to the driver with
	    	// the order id if it is longer than MinVoiceLength. A press within 1000 ms of the last
	    	// release is refused with a toast.
	    	switch (view.getId()){
		    case R.id.Button_speak:
		    	if(event.getAction()==MotionEvent.ACTION_UP){
			    	if(hasStartRecord){
			    		sleep(300);
			    		voice.setPlay(true);
			    		voice.StopRecord();
			    		stopRecordTime=System.currentTimeMillis();
			    		ImageView_mac.setVisibility(View.GONE);
			    		hasStartRecord=false;
			    	}
			    }else if(event.getAction()==MotionEvent.ACTION_DOWN) {    		  
		        	if(System.currentTimeMillis()-stopRecordTime<1000){
		        		Toast.makeText(context, getString(R.string.tooOften), Toast.LENGTH_SHORT).show();
		        	}else{
		        		voice.StartRecord();
		        		hasStartRecord=true;
		        		ImageView_mac.setVisibility(View.VISIBLE);
		        	}
		        }
		   		break;
		    case R.id.LinearLayout_speak:
		    	if(event.getAction()==MotionEvent.ACTION_UP){
			    	if(hasStartRecord){
			    		sleep(300);
			    		voice.setPlay(false);
			    		voice.StopRecord();
			    		stopRecordTime=System.currentTimeMillis();
			    		if(voice.GetRecordLength()>MinVoiceLength){
			    			action.sendVoice(currentUser.getPhoneNum(), currentOrder.getOrder_id(), voice.GetRecordData(),voice.GetRecordLength(), sendVoiceActionCallbackListener);
						}else{													
							alert(null,getString(R.string.voiceTooShort));
						}
			    		ImageView_mac.setVisibility(View.GONE);
			    		hasStartRecord=false;
			    	}
			    }else if(event.getAction()==MotionEvent.ACTION_DOWN) {
		        	if(System.currentTimeMillis()-stopRecordTime<1000){
		        		Toast.makeText(context, getString(R.string.tooOften), Toast.LENGTH_SHORT).show();
		        	}else{
		        		voice.StartRecord();
		        		hasStartRecord=true;
		        		ImageView_mac.setVisibility(View.VISIBLE);
		        	}
		        }
				break;
			}
			
			// Returns false so the touch is not consumed and the views' own touch handling still
			// runs.
			return false;
		}
	    
	    /**
	     * Blocks the calling thread; an interrupt only prints the stack trace and returns early.
	     */
	    public void sleep(long time){
	    	try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Static so it can be called without an activity instance. It does nothing while the
	     * static action is null and ignores the server's reply.
	     */
	    public static void sendException(String errorMessage){
	    	if(action!=null){
	    		action.sendException(errorMessage, new ActionCallbackListener<String>() {
					@Override
					public void onSuccess(String data) {
						
					}
					
					@Override
					public void onFailure(String errorEvent) {
						
					}
				});
	    	}
	    }
	    
	    /**
	     * Lights stars 1 to n for the tapped star n and sets starCount to n. Example: tapping the
	     * third star leaves four and five gray and sets 3. An id that matches no star still shows
	     * the description view but changes nothing else.
	     */
	    public void starEvaluate(View v){
	    	starDesc.setVisibility(View.VISIBLE);
	    	if(R.id.View_starOne == v.getId()){
	    		star1.setBackgroundResource(R.drawable.star_yellow);
	    		star2.setBackgroundResource(R.drawable.star_gray);
	    		star3.setBackgroundResource(R.drawable.star_gray);
	    		star4.setBackgroundResource(R.drawable.star_gray);
	    		star5.setBackgroundResource(R.drawable.star_gray);
	    		starDesc.setText(R.string.starOne);
	    		starCount=1;
	    	} else if (R.id.View_starTwo == v.getId()){
	    		star1.setBackgroundResource(R.drawable.star_yellow);
	    		star2.setBackgroundResource(R.drawable.star_yellow);
	    		star3.setBackgroundResource(R.drawable.star_gray);
	    		star4.setBackgroundResource(R.drawable.star_gray);
	    		star5.setBackgroundResource(R.drawable.star_gray);
	    		starDesc.setText(R.string.starTwo);
	    		starCount=2;
	    	}else if (R.id.View_starThree == v.getId()){
	    		star1.setBackgroundResource(R.drawable.star_yellow);
	    		star2.setBackgroundResource(R.drawable.star_yellow);
	    		star3.setBackgroundResource(R.drawable.star_yellow);
	    		star4.setBackgroundResource(R.drawable.star_gray);
	    		star5.setBackgroundResource(R.drawable.star_gray);
	    		starDesc.setText(R.string.starThree);
	    		starCount=3;
	    	}else if (R.id.View_starFour == v.getId()){
	    		star1.setBackgroundResource(R.drawable.star_yellow);
	    		star2.setBackgroundResource(R.drawable.star_yellow);
	    		star3.setBackgroundResource(R.drawable.star_yellow);
	    		star4.setBackgroundResource(R.drawable.star_yellow);
	    		star5.setBackgroundResource(R.drawable.star_gray);
	    		starDesc.setText(R.string.starFour);
	    		starCount=4;
	    	}else if (R.id.View_starFive == v.getId()){
	    		star1.setBackgroundResource(R.drawable.star_yellow);
	    		star2.setBackgroundResource(R.drawable.star_yellow);
	    		star3.setBackgroundResource(R.drawable.star_yellow);
	    		star4.setBackgroundResource(R.drawable.star_yellow);
	    		star5.setBackgroundResource(R.drawable.star_yellow);
	    		starDesc.setText(R.string.starFive);
	    		starCount=5;
	    	}
	    }
	    
	    
	    //手动检查应用更新
	    public void updateVersion(View v){
			// Manual check: unlike the automatic one from onStart, it also reports when the app is
			// up to date or when the check fails.
			checkUpdate(false);
		}
	    
}
