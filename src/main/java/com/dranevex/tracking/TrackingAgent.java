package com.dranevex.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.dranevex.tracking.annotation.Column;
import com.dranevex.tracking.uploader.DataSender;
import com.dranevex.tracking.model.DeviceInfo;
import com.dranevex.tracking.model.Event;
import com.dranevex.tracking.model.Session;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Initiate event, pageview, and appinfo store
 *
 * */
public class TrackingAgent {

    // The setting "zhiwang.tracking.url" (a system property) points it elsewhere, e.g. at the stand-in collector.
    private static String baseUrl = System.getProperty("zhiwang.tracking.url", "http://t1.tracking.example/{appid}/");

    public static TrackingAgent instance;

    public static AgentConfig config;

    public Session session;

    public TrackingDatabase sessionStore;

    public TrackingHandler handler;

    //use application context instead of activity context
    public Context context;

    public DeviceInfo deviceInfo;

    //channel id
    public String channelId;

    //app id
    public String appId;

    public Map<String, String> appParams;

    //session time out, default is 30 minutes
    //you do not have do anything , just start new tracking session, the sdk will help you do this
    private static long sessionTimeout = 30 * 60 * 1000;

    // event upload URL for the app id
    public String serverUrl;

    private DataSender uploader;

    //page start time
    private static long pageStartTime;

    private String previousPage;

    public static String userId;

    /**
     * private constructor, singleton pattern
     *
     * @param context application context
     * */
    private TrackingAgent(Context context) {
        // Construction errors are only logged, so the instance is still created.
        try {
            this.context = context;
            sessionStore = new TrackingDatabase(context);
            this.initDeviceInfo(context);
            HandlerThread t = new HandlerThread("ct-sender");
            t.start();

            // Every message is handled on the ct-sender thread, one at a time, in the order sent.
            handler = new TrackingHandler(t.getLooper());
            handler.setDatabase(sessionStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param context application context
     */
    public static synchronized TrackingAgent getInstance(Context context) {
        // Ids are read from the manifest meta-data keys ct_app_id and ct_channel_id.
        if (instance == null) {
            TrackingLog.debug("CTAgent init...");
            instance = new TrackingAgent(context);
            instance.initAgent();
            return keepIfStarted();
        }

        return instance;
    }

    /**
     * Keeps the new instance registered only when it has a session; one without (no ids) is
     * unregistered and its thread quit, and is returned to the caller alone.
     */
    private static TrackingAgent keepIfStarted() {
        TrackingAgent agent = instance;
        if (agent.session == null) {
            instance = null;
            if (agent.handler != null) {
                agent.handler.getLooper().quit();
            }
        }
        return agent;
    }

    /**
     * init
     *
     * @param context application context
     * @param appId app id
     * @param channelId channel id
     */
    public static synchronized TrackingAgent getInstanceWithIds(Context context, String appId, String channelId) {
        if (instance == null) {
            instance = new TrackingAgent(context);
            instance.initTracking(appId, channelId);
            return keepIfStarted();
        }
        return instance;
    }

    /**
     * init tracking MainActivity.onCreate(final Bundle savedInstanceState){TrackingAgent.init(MainActivity.this,"appid","channelid");}
     *
     * Application && Activity
     If get application instance, Android will only instance the object one time, for example, many activities can get the application context reference.
     Avoid to pass activity reference. if you have pass the reference, activity will keep in memory, so gc do not clean it.
     * @param context application context is better than activity, avoid the reference
     * @param appId  app id
     * @param channelId channel id
     */
    public static void init(Context context, String appId, String channelId) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channelId)) {
            TrackingLog.error("CTAgent init fail. need meta data ct_app_id ct_channel_id");
            return;
        }

        // Once an instance exists, later ids are ignored, including when it was created by
        // getInstance from manifest values.
        if(instance != null){
            return;
        }

        TrackingLog.debug("CTAgent init...");
        TrackingAgent.getInstanceWithIds(context, appId, channelId);
    }

    /**
     * enable or disable debug
     *
     * @param isDebug debug
     */
    public static void setDebugMode(boolean isDebug) {
        TrackingLog.setEnabled(isDebug);
    }

    /**
     * exchange the previous page name
     * @param pageName current page name
     * */
    private static String swapPreviousPage(String pageName){
        // The first page after startup gets an empty referrer; every later call returns the page
        // passed the time before.
        if(instance.previousPage ==null){
            instance.previousPage = pageName;
            return "";
        }

        String tmp = instance.previousPage;
        instance.previousPage = pageName;
        return tmp;
    }

    /**
     * when page start to show to the user
     * @param context activity context
     * @param pageName current activity name
     * @param map some key/value, none should you can set null
     * **/
    public static void onPageStart(Context context, String pageName,Map<String, String> map){

        if (context == null || TextUtils.isEmpty(pageName) ) {

            TrackingLog.warn("onPageStart param invalid");
            return;
        }

        if (instance == null) {
            TrackingLog.error("Not init or init fail.");
            return;
        }

        if(map == null){
            map = new HashMap<String, String>();
        }

        // The caller's map is itself modified: it gains "page" here and, since buildEvent keeps
        // the same map, referrer and the page id keys too.
        map.put("page" ,pageName);

        Event event = buildEvent(context,"pageload" ,"" ,map);

        event.para_map.put("referrer" ,swapPreviousPage(pageName));
        event.para_map.put("pre_pg_id" ,instance.session.serial+"");
        // pre_pg_id is the serial before this page and cur_pg_id the serial after increment, so
        // serial 5 gives "5" and "6"; the increment is kept in memory only and is not written back
        // to the session store here.
        event.para_map.put("cur_pg_id" ,(++instance.session.serial)+"");

        pageStartTime = System.currentTimeMillis();

        Message msg = new Message();
        msg.what = 1;
        msg.obj = event;
        instance.handler.sendMessage(msg);

        // Sent after the event on the same handler, so it is handled only after that event has
        // been processed.
        Message forceMsg = instance.handler.obtainMessage();
        forceMsg.what = 7;
        instance.handler.sendMessage(forceMsg);
    }

    /**
     * when page finish from  show to the user
     * @param context activity context
     * @param pageName current activity name
     * **/
    public static void onPageEnd(Context context, String pageName) {

        if (context == null || TextUtils.isEmpty(pageName) ) {

            TrackingLog.warn("onPageEnd param invalid");
            return;
        }

        if (instance == null) {
            TrackingLog.error("Not init or init fail.");
            return;
        }

        Map<String, String> map =new HashMap<String, String>();

        map.put("page" ,pageName);

        Event event = buildEvent(context,"pageend" ,"" ,map);

        // onPageEnd also swaps, so ending page A right after starting it reports A as its own
        // referrer.
        event.para_map.put("referrer" ,swapPreviousPage(pageName));
        // pageStartTime is shared by all pages, so overlapping pages are timed from the most
        // recent start.
        if (pageStartTime > 0L) {
            //system time changing will cause error.
            event.para_map.put("duration" ,""+ (System.currentTimeMillis()- pageStartTime));

        }else{
            event.para_map.put("duration" ,"0");
        }

        // Resetting to -1 makes a second onPageEnd without a matching start report duration "0";
        // the initial 0 does the same.
        pageStartTime = -1L;

        Message msg = new Message();
        msg.what = 1;
        msg.obj = event;
        instance.handler.sendMessage(msg);
    }

    /**
     * Set app KV. It usually be global information same to all events.
     * @param appParams Map of KV information
     */
    public static void setAppParams(Map<String, String> appParams) {
        // An empty map is rejected, so app params cannot be cleared once set.
        if(appParams == null || appParams.isEmpty()){
            TrackingLog.warn("the app param map is null or empty");
            return;
        }

        if (instance == null) {
            TrackingLog.warn("Try to set App KV before init. please call CTAgent init first.");
            return;
        }

        // Copied so later changes to the caller's map do not reach the agent.
        instance.appParams = new HashMap<String, String>(appParams);
    }

    /**
     * get current agent app params map
     * @return  app params map
     * */
    public static Map<String, String> getAppParams(){
        if (instance == null) {
            return new HashMap<String, String>();
        }

        if(instance.appParams!=null){
            // A copy is returned; changing it does not affect the agent.
            return  new HashMap<String, String>(instance.appParams);
        }

        return new HashMap<String, String>();
    }

    /**
     * Key value event ， To trigger the on-page events
     * @param eventName   event name
     * @param map           KV parameter , it can be null
     * @param context       activity reference or reference application
     * @param elementId   Page elements
     */
    public static void onEvent(Context context, String eventName, String elementId,
                               Map<String, String> map) {
        if (instance == null) {
            TrackingLog.error("Not init or init fail.");
            return;
        }

        Event event = buildEvent(context, eventName, elementId, map);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = event;

        instance.handler.sendMessage(msg);
    }

    /**
     * Force upload the local data.
     *
     * */
    public static void flush(){
        if (instance == null) {
            TrackingLog.error("Not init or init fail.");
            return;
        }

        Message message = instance.handler.obtainMessage(4);
        instance.handler.sendMessage(message);
    }

    /**
     * Key value event (asynchronous），To trigger the on-page events
     *
     * @param eventName   event name
     * @param map           KV parameter , it can be null
     * @param context       activity reference or reference application
     * @param elementId   Page elements
     */
    public static void onEventAsync(Context context, String eventName, String elementId,
                                    Map<String, String> map) {
        if (instance == null) {
            TrackingLog.error("Not init or init fail.");
            return;
        }

        Event event = buildEvent(context, eventName, elementId, map);
        Message msg = new Message();
        msg.what = 0;
        msg.obj = event;

        instance.handler.sendMessage(msg);
    }

    /**
     * build one event object
     *
     * @return Event event
     */
    private static Event buildEvent(Context context, String eventName, String elementId, Map<String, String> map) {

        // A null or empty event name is sent as an empty string.
        String eventTemp = TextUtils.isEmpty(eventName)?"":eventName;

        elementId = TextUtils.isEmpty(elementId)?"":elementId;

        Event event = new Event(eventTemp, elementId);
        event.session_id = instance.session.session_id;
        event.page = AgentUtils.getPageName(context);

        // When no page name can be read from the context, the app id stands in.
        if (TextUtils.isEmpty(event.page)) {
            event.page = instance.appId;
        }

        // The map is stored without copying and may be null for onEvent; a "page" key overrides
        // the page name taken from the context.
        event.para_map = map;
        if(map!=null && map.containsKey("page")){
            event.page =map.get("page");
        }
        event.occur_time = System.currentTimeMillis();

        return event;
    }

    /**
     * set the wifi ssid reported in the device info
     * */
    public static void setWifiSsid(String ssid){
        // An empty ssid is ignored, so a stored ssid cannot be cleared here.
        if(instance!= null && instance.deviceInfo!=null && !TextUtils.isEmpty(ssid)){
            instance.deviceInfo.setWifiSSID(ssid);
        }
    }

    private void initDeviceInfo(Context context) {
        deviceInfo = new DeviceInfo(context);
    }

    private void initAgent() {
        try {
            // appId is null only on the getInstance path; initTracking sets it before calling
            // this.
            if (appId == null) {
                loadManifestIds(context);
                if (appId == null) {
                    TrackingLog.error("Tracking sdk init fail, please check your config for ct_app_id and ct_channel_id.");
                    // The caller unregisters the instance after this early return, as it has no
                    // session or sender.
                    return;
                }
            }

            // serverUrl is baseUrl with its {appid} placeholder replaced by the app id.
            serverUrl = baseUrl.replace("{appid}", appId);
            initSession();
            initSender();

        } catch (Exception e) {
            e.printStackTrace();
            TrackingLog.error(e.getMessage());
        }
    }

    private void initSender() {
        TrackingLog.debug("Init sender...");
        uploader = new DataSender(context);
        handler.setController(uploader);
    }

    private void initSession() {
        TrackingLog.debug("Init session");

        try {
            //the last session
            session = sessionStore.getLatestSession();

            if (session == null) {
                TrackingLog.verbose("the last session is null");
                session = createSession();
                sessionStore.insertSession(session);
            } else {

                TrackingLog.debug("start:" + session.start_time + " duration:" + session.duration + " now:"
                        + System.currentTimeMillis() + " difference:" +
                        (System.currentTimeMillis() - session.start_time - session.duration) + " id:" + session.session_id);

                long sessionEnd = session.start_time + session.duration;
                long now = System.currentTimeMillis();

                //update last session
                if (now - sessionEnd < sessionTimeout) {
                    //Within the time out, add serial
                    session.serial += 10L;
                    // On resume the duration is stretched to now, so the next gap is measured from
                    // this launch.
                    session.duration = now - session.start_time;
                    sessionStore.updateSession(session);
                } else {
                    //more than time out, create new session and update last session
                    session.idle_time = System.currentTimeMillis() - sessionEnd;
                    // The old session is saved with its idle gap before being replaced, and the
                    // new one is inserted so the next launch finds it as the latest.
                    sessionStore.updateSession(session);
                    session = createSession();
                    sessionStore.insertSession(session);
                }

                TrackingLog.debug("start:" + session.start_time + " duration:" + session.duration + " now:"
                        + System.currentTimeMillis() + " difference:" +
                        (System.currentTimeMillis() - session.start_time - session.duration) + " id:" + session.session_id);
            }
        } catch (Exception e) {
            // After a store failure the fresh session lives in memory only and is never inserted.
            session = createSession();
        }
    }

    private Session createSession() {
        Session session = new Session();
        session.session_id = AgentUtils.generateSessionId();
        session.start_time = System.currentTimeMillis();
        session.is_launch = true;
        session.serial = 0L;
        return session;
    }

    private void initTracking(String appId, String channelId) {
        this.appId = appId;
        // A null channel id is stored as an empty string.
        if (channelId == null) {
            channelId = "";
        }
        this.channelId = channelId;
        TrackingLog.debug("Init tracking sdk with app id : " + appId + " channel id : " + channelId);
        initAgent();
    }

    private void loadManifestIds(Context context) {
        Bundle metaData = AgentUtils.readMetaData(context);
        this.appId = metaData.getString("ct_app_id");
        this.channelId = metaData.getString("ct_channel_id");
        // As in initTracking, a missing channel id becomes an empty string.
        if (channelId == null) {
            channelId = "";
        }
        TrackingLog.debug("ct_app_id in AndroidManifest.xml is " + this.appId);
        TrackingLog.debug("ct_channel_id in AndroidManifest.xml is " + this.channelId);
    }


    //---------------------------------------auto track feature ---------------------------------------//
    //---------------------------------------auto track feature ---------------------------------------//

    private static Callback clickListener;

    public static void setClickListener(final Callback listener) {
        clickListener = listener;
    }

    /**
     * Bind all the views' click listeners for onClick events.
     * Note: the view fields of the object annotated with '@Column' are bound.
     */
    public static void trackClicks(Object object) {
        bindClickListeners(object);
    }


    /**
     * Bind all the views' click listeners for onClick events.
     */
    private static void bindClickListeners(Object object) {
        for (Field field : getAllFields(object)) {
            if (!field.isAnnotationPresent(Column.class)) {
                continue;
            }
            // One annotated non-View field aborts binding for all fields not yet visited.
            if (!View.class.isAssignableFrom(field.getType())) {
                throw new IllegalArgumentException("The TrackingClick field type is not a valid view.");
            }
            final Column column = field.getAnnotation(Column.class);
            String label = column.name();
            int id = column.index();
            // A label needs either a positive resource index or a non-empty name.
            if (id == 0 && TextUtils.isEmpty(label)) {
                throw new IllegalArgumentException("The view label id is not set or label value is empty.");
            }
            try {
                field.setAccessible(true);
                final View targetView = (View) field.get(object);
                // A positive resource index wins over the name.
                if (id > 0) {
                    label = targetView.getResources().getString(id);
                }

                final String finalLabel = label;

                // to get the extend of target view already set click listener before.
                final View.OnClickListener originalListener = getOnClickListener(targetView);

                targetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // report the click label to the listener
                        if (clickListener != null) {
                            // The listener is read at click time, so one set after binding still
                            // receives clicks.
                            clickListener.accept(finalLabel);
                        }

                        // call the original click listener
                        if (originalListener != null) {
                            originalListener.onClick(targetView);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures for one field, such as a null view, are logged and the loop moves on.
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks up to but not including Object, so private and shadowed fields of every superclass are
     * included.
     */
    private static List<Field> getAllFields(Object object) {
        List<Field> allFields = new LinkedList<Field>();
        Class clazz = object.getClass();
        while (!clazz.equals(Object.class)) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                allFields.add(field);
            }
            clazz = clazz.getSuperclass();
        }
        return allFields;
    }

    private static View.OnClickListener getOnClickListener(View view) {
        try {
            // Below API 14 the listener is a field on the View itself; from 14 on it sits in the
            // mListenerInfo holder, which is null while no listener has ever been set.
            if (Build.VERSION.SDK_INT < 14) {
                Field observerField = View.class.getDeclaredField("mOnClickListener");
                observerField.setAccessible(true);
                return (View.OnClickListener) observerField.get(view);
            } else {
                Field holderField = View.class.getDeclaredField("mListenerInfo");
                holderField.setAccessible(true);
                Object holderObject = holderField.get(view);
                if (holderObject != null) {
                    Field callbackField = holderObject.getClass().getDeclaredField("mOnClickListener");
                    callbackField.setAccessible(true);
                    return (View.OnClickListener) callbackField.get(holderObject);
                }
            }
        } catch (Exception e) {
            // Any reflection failure yields null, so the earlier listener is not chained and no
            // longer runs.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * set current agent user id
     * */
    public static void setUserId(String val){
        // Null or empty values are ignored, so a user id cannot be cleared once set.
        if(TextUtils.isEmpty(val)){
            return;
        }

        userId = val;
    }
}
