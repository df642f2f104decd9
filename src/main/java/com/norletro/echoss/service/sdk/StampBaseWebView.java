/*
 * A WebView that watches touches before passing them on, records where the fingers were, and
 * reports the result to the page by running a JavaScript function through loadUrl.
 * dispatchTouchEvent is the single entry point. Once a second finger lands it traces each event
 * into clString, marks in focusingFlags which finger counts were held long enough, and appends
 * snapshots of the widest touch to touchCoordinates. On ACTION_UP or ACTION_CANCEL, trySubmit
 * checks finger count, network, registration, enabled patterns and a one-second throttle, then
 * either sends signed parameters built from getStringData and EchossManager values or reports an
 * error code through onError. init() clears the recording after every attempt, and
 * init(DisplayMetrics) must run before any gesture can be submitted.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.norletro.echoss.service.sdk.net.NetworkCheck;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StampBaseWebView extends WebView {


    /**
     * One finger in one snapshot: position in the parent's coordinates (the view's left and top
     * are added) and the pointer size. A slot that held no finger stores -1 in all three fields.
     */
    protected class EchossPoint {

        public float x;
        public float y;
        public float size;

        public EchossPoint(float _x, float _y, float _size){
            this.x = _x;
            this.y = _y;
            this.size = _size;
        }
    }

    /**
     * One slot across several snapshots in text form; getStringData builds each field as a
     * comma-separated list.
     */
    protected class EchossPointStr {

        public String x;
        public String y;
        public String size;

        public EchossPointStr(String _x, String _y, String _size){
            this.x = _x;
            this.y = _y;
            this.size = _size;
        }
    }

    private Context context;
    private DisplayMetrics displayMetrics;

    /**
     * When true, dispatchTouchEvent hands events straight to the WebView, with no recording, no
     * submission and no cancel conversion; echossDisableStamp sets it.
     */
    private boolean stampDisabled = false;
    /**
     * Most pointers the WebView itself may see. With the default of 1, a second finger's
     * POINTER_DOWN reaches the WebView as ACTION_CANCEL while this class keeps recording.
     */
    private int allowingTouchPointCount = 1;

    /**
     * prevEventTime holds the ACTION_DOWN time, and prevTerm the last non-move event's offset from
     * it in ms. The gap between successive offsets decides whether a finger count was held long
     * enough.
     */
    private long prevEventTime = 0;
    private int prevTerm = 0;

    /**
     * Per-gesture finger-count tracking: the count before the current event, the last count marked
     * after the first lift, whether no finger has lifted yet, and the first count above one that
     * was marked.
     */
    private int prevPointerCount = 0;
    private int prevPinTouchCount = 5;
    private boolean firstTouch = true;
    private int focusedTouchCount = 0;

    /**
     * Index n becomes true when exactly n fingers were held past patternLimit; trySubmit checks
     * these flags for each enabled pattern.
     */
    private boolean[] focusingFlags = new boolean[EchossManager.patternCount];
    /**
     * Largest pointer count seen in the gesture; a snapshot is added only while the current count
     * still reaches it.
     */
    private int touchCounter = 0;
    private ArrayList<ArrayList<EchossPoint>> touchCoordinates = new ArrayList<>();
    /**
     * Latest pointers, kept when the detect threshold is met but the auth threshold is not; each
     * qualifying event replaces them.
     */
    private ArrayList<EchossPoint> touchPoints = new ArrayList<>();

    /**
     * Device fields and p_x/p_y/s_ entries for the current attempt; trySubmit fills them and
     * clears them after sending.
     */
    public ArrayList<AbstractMap.SimpleEntry> _touchFormData = null;
    /**
     * Time of the last accepted submission in ms. It is 0 before the first one and right after a
     * throttled one, and 0 disables the throttle check for the next attempt.
     */
    private long _lastUpdateTime = 0;

    /**
     * Trace of the gesture as '^'-terminated lines. It stays empty from ACTION_DOWN until a second
     * finger lands, and is then sent as the cl parameter.
     */
    private String clString = null;

    public StampBaseWebView(Context context) {
        super(context);
        setupContext(context);
    }

    public StampBaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContext(context);
    }

    public StampBaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContext(context);
    }

    /**
     * Clears the recording after each attempt. touchPoints, clString and the timing fields are
     * left as they are; the timing fields are reset on the next ACTION_DOWN.
     */
    private void init() {

        this.touchCoordinates.clear();

        this.touchCounter = 0;

        this.focusedTouchCount = 0;

        for (int i = 0; i < EchossManager.patternCount; i++)
            this.focusingFlags[i] = false;
    }

    /**
     * Skipped in the layout editor. Otherwise it exposes EchossJSInterface to page scripts as
     * echossPlatformContext.
     */
    private void setupContext(Context context) {
        if (this.isInEditMode())
            return;

        this.context = context;

        _touchFormData = new ArrayList<>();

        this.init();

        addJavascriptInterface(new EchossJSInterface(context, this), "echossPlatformContext");
    }

    /**
     * Reorders the slots of each complete snapshot so that the slots matched by fingers still down
     * come first. Each current pointer is matched to the nearest of slots 0-4 of the first
     * complete snapshot by |dx|+|dy|. The result lists matched slots in pointer order, followed by
     * the unmatched slots in ascending order.
     */
    private void changeCoordinate(MotionEvent event) {

        int pointerCount;

        pointerCount = event.getPointerCount();

        int fullRecordIdx = -1;
        int unmatchedCount = -1;

        // A snapshot counts as complete when it has no more than five entries and its fifth slot
        // held a finger.
        for (int i = 0; i < this.touchCoordinates.size(); i++) {

            ArrayList<EchossPoint> coordinateList;

            coordinateList = this.touchCoordinates.get(i);

            if (coordinateList.size() > 5)
                continue;

            if (coordinateList.get(4).x == -1)
                continue;

            fullRecordIdx = i;
            break;
        }

        // With no complete snapshot there is nothing to reorder.
        if (fullRecordIdx == -1)
            return;

        int[] pointers;
        float dis;
        float minDis;
        int minIdx;

        pointers = new int[pointerCount];

        ArrayList<EchossPoint> orgCoordinateList;

        orgCoordinateList = this.touchCoordinates.get(fullRecordIdx);

        for (int i = 0; i < pointerCount; i++) {

            minIdx = -1;
            minDis = 9999;

            for (int j = 0; j < 5; j++) {

                EchossPoint touchPoint;
                float touchX, touchY;

                touchX = event.getX(i);
                touchY = event.getY(i);

                touchPoint = orgCoordinateList.get(j);

                dis = Math.abs(touchX - touchPoint.x) + Math.abs(touchY - touchPoint.y);

                if (dis < minDis) {
                    minDis = dis;
                    minIdx = j;
                }
            }

            pointers[i] = minIdx;
        }

        ArrayList<Integer> initIdx;

        initIdx = new ArrayList<>();

        for (int i = 0; i < 5; i++)
            initIdx.add(i);

        // Each matched slot is dropped once; if two pointers chose the same slot, the second
        // search finds nothing to remove.
        for (int i = 0; i < pointerCount; i++) {

            unmatchedCount = initIdx.size();

            for (int j = 0; j < unmatchedCount; j++) {

                if (pointers[i] != initIdx.get(j))
                    continue;

                initIdx.remove(j);

                break;
            }
        }

        // Example: pointers matching slots 3 and 1 leave initIdx [0,2,4] and give slotOrder
        // [3,1,0,2,4]. With [3,3], slotOrder has six entries, and the rebuilt snapshot is skipped
        // by the size check on later calls.
        ArrayList<Integer> slotOrder;

        slotOrder = new ArrayList<>();

        for (int i = 0; i < pointerCount; i++)
            slotOrder.add(pointers[i]);

        for (int i = 0; i < initIdx.size(); i++)
            slotOrder.add(initIdx.get(i));

        for (int k = 0; k < this.touchCoordinates.size(); k++) {

            ArrayList<EchossPoint> coordinateList;

            coordinateList = this.touchCoordinates.get(k);

            if (coordinateList.size() > 5)
                continue;

            if (coordinateList.get(4).x == -1)
                continue;

            ArrayList<EchossPoint> newCoordinateList;

            newCoordinateList = new ArrayList<>();

            for (int i = 0; i < slotOrder.size(); i++)
                newCoordinateList.add(coordinateList.get(slotOrder.get(i)));

            // Removing and then inserting at k keeps the list's size and order, so the loop index
            // stays valid.
            this.touchCoordinates.remove(k);

            this.touchCoordinates.add(k, newCoordinateList);
        }
    }

    private boolean submited = false;

    /**
     * Decides at the end of a gesture whether to send it, and every path calls init(). false means
     * too few fingers or a device that can't submit, and dispatchTouchEvent then goes on to record
     * this event. true means the attempt was handled by a page call or an error, and recording
     * stops.
     */
    private boolean trySubmit(int mode){
        float xdpi, ydpi;
        int delayCnt = 0;

        delayCnt = 0;

        // Fewer fingers than the detect threshold: the gesture is dropped without an error.
        if (touchCounter < EchossManager.getTouchDetectDotCount()) {
            this.init();
            return false;
        }

        if (!NetworkCheck.isAvailable(this.context)){
            this.onError("ES01", EchossManager.getInstance().getMessage("ES01"));
            this.init();
            return false;
        }

        if (!EchossManager.isAppRegistered()) {
            if (EchossManager.isModelExcepted())
                this.onError("ES03", EchossManager.getInstance().getMessage("ES03"));
            else
                this.onError("ES05", EchossManager.getInstance().getMessage("ES05"));
            this.init();
            return false;
        }

        // displayMetrics is dereferenced here, so init(DisplayMetrics) must have run before a
        // gesture gets this far.
        xdpi = this.displayMetrics.xdpi;
        ydpi = this.displayMetrics.ydpi;

        if (touchCoordinates.size() > 0) {

            if (this._touchFormData == null)
                this._touchFormData = new ArrayList<>();

            this._touchFormData.clear();

            this._touchFormData.add(new AbstractMap.SimpleEntry("modlNm", android.os.Build.MODEL));

            if (this.displayMetrics != null) {
                this._touchFormData.add(new AbstractMap.SimpleEntry("dpi", String.valueOf(this.displayMetrics.densityDpi)));

                this._touchFormData.add(new AbstractMap.SimpleEntry("density", String.valueOf(this.displayMetrics.density)));

                this._touchFormData.add(new AbstractMap.SimpleEntry("xdpi", String.valueOf(this.displayMetrics.xdpi)));
                this._touchFormData.add(new AbstractMap.SimpleEntry("ydpi", String.valueOf(this.displayMetrics.ydpi)));

                this._touchFormData.add(new AbstractMap.SimpleEntry("hpic", String.valueOf(this.displayMetrics.heightPixels)));
                this._touchFormData.add(new AbstractMap.SimpleEntry("wpic", String.valueOf(this.displayMetrics.widthPixels)));
            }

            // When the widest touch had fewer than patternCount fingers, every snapshot carries -1
            // padding, so the filter would empty the list. It runs only when all slots could be
            // filled, and then drops the earlier snapshots taken with fewer fingers.
            boolean notDisplayError = false;

            if (touchCounter < EchossManager.patternCount)
                notDisplayError = true;

            if (notDisplayError != true) {
                for (int k = touchCoordinates.size() - 1; k >= 0; k--) {
                    boolean remove = false;
                    ArrayList<EchossPoint> coordinates = touchCoordinates.get(k);
                    for (int i = 0; i < coordinates.size(); i++) {
                        if (coordinates.get(i).x < 0) {
                            remove = true;
                            break;
                        }
                    }
                    if (remove) {
                        touchCoordinates.remove(k);
                    }
                }
            }

            // i is incremented inside the first key, so slot 0 becomes p_x1, p_y1 and s_1, and
            // slots 0-4 map to keys 1-5.
            for (int i = 0; i < 5; ) {
                EchossPointStr pointStr = this.getStringData(i, delayCnt);

                this._touchFormData.add(new AbstractMap.SimpleEntry("p_x" + ++i, pointStr.x));
                this._touchFormData.add(new AbstractMap.SimpleEntry("p_y" + i, pointStr.y));
                this._touchFormData.add(new AbstractMap.SimpleEntry("s_" + i, pointStr.size));
            }

            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();

            // When pattern 0 is off, each enabled pattern from 1 up must have its finger count
            // marked during the gesture; the first one missing ends the attempt with ES06.
            if (EchossManager.isPatternEnabled(0) == false) {
                for (int i = 1; i < EchossManager.patternCount; i++) {
                    if (EchossManager.isPatternEnabled(i) == true) {
                        if (!this.focusingFlags[i]) {
                            EchossLog.d("FINTERING : " + i + " -- " + this.focusingFlags[i]);
                            this.onError("ES06", EchossManager.getInstance().getMessage("ES06"));
                            this.init();

                            return true;                        }
                    }
                }

            }

            // A gesture within 1000 ms of an accepted one gets ES07, and resetting to 0 lets the
            // following one through. Example: accepted at 5000, rejected at 5600, then 5900
            // proceeds.
            if (_lastUpdateTime != 0 && currentTime - _lastUpdateTime < 1000) {
                this.onError("ES07", EchossManager.getInstance().getMessage("ES07"));
                this.init();
                _lastUpdateTime = 0;

                return true;            }

            _lastUpdateTime = currentTime;

            ArrayList<AbstractMap.SimpleEntry> postParams = new ArrayList<>();

            postParams.addAll(_touchFormData);

            postParams.add(new AbstractMap.SimpleEntry("equipNo", EchossManager.getInstanceWithContext(getContext()).getEquipNo()));
            postParams.add(new AbstractMap.SimpleEntry("key", EchossManager.appKey));

            postParams.add(new AbstractMap.SimpleEntry("equipTyp", EchossManager.equipType));

            double curLati = EchossManager.getInstanceWithContext(getContext()).getLatitude();
            double curLongti = EchossManager.getInstanceWithContext(getContext()).getLongitude();

            postParams.add(new AbstractMap.SimpleEntry("curLati", String.valueOf(curLati)));
            postParams.add(new AbstractMap.SimpleEntry("curLongti", String.valueOf(curLongti)));
            postParams.add(new AbstractMap.SimpleEntry("netTyp", EchossManager.networkType));
            postParams.add(new AbstractMap.SimpleEntry("mcc", EchossManager.mobileCountryCode));
            postParams.add(new AbstractMap.SimpleEntry("mnc", EchossManager.mobileNetworkCode));
            postParams.add(new AbstractMap.SimpleEntry("lac", EchossManager.locationAreaCode));
            postParams.add(new AbstractMap.SimpleEntry("cellId", EchossManager.cellId));

            postParams.add(new AbstractMap.SimpleEntry("basestationId", EchossManager.baseStationId));
            postParams.add(new AbstractMap.SimpleEntry("cdmaLati", EchossManager.cdmaLatitude));
            postParams.add(new AbstractMap.SimpleEntry("cdmaLongti", EchossManager.cdmaLongitude));
            postParams.add(new AbstractMap.SimpleEntry("equipTyp", EchossManager.equipType));

            postParams.add(new AbstractMap.SimpleEntry("cl", this.clString));

            // If signing throws, this empty object stays and the page receives '{}'.
            JSONObject postData = new JSONObject();

            try {
                postData = EchossManager.getInstanceWithContext(this.getContext()).buildSignedParams(postParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Calls the page function named by stampAppId, passing the JSON as one single-quoted
            // string.
            this.loadUrl("javascript:"+EchossManager.stampAppId+"(\'"+ postData.toString() + "\');");

            if (this._touchFormData != null && !this._touchFormData.isEmpty()) {
                this._touchFormData.clear();
            }

            // Marks the gesture as sent, so later UP or CANCEL events before the next ACTION_DOWN
            // skip trySubmit.
            this.submited = true;
            EchossManager.getInstance().sendTouchLog(touchCounter, false, "1");

            this.init();

        }
        else {
            // No snapshot was recorded; an error is shown only when enough fingers were used to
            // reach the effect threshold.
            if(touchCounter >= EchossManager.getEffectApplyDotCount())
                this.onError("ES06", EchossManager.getInstance().getMessage("ES06"));

            EchossManager.getInstance().sendTouchLog(touchCounter, false, "1");
            this.init();
        }

        return true;

    }

    /**
     * Hands every event to the WebView and returns the caller's result instead of the WebView's. A
     * POINTER_DOWN beyond allowingTouchPointCount is changed to ACTION_CANCEL on the event itself
     * first; by then the recording has already read it.
     */
    private boolean handleDispatchTouchEventResult(MotionEvent event, boolean result) {

        if (event.getPointerCount() > this.allowingTouchPointCount &&
                event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            EchossLog.d("handleDispatchTouchEventResult -- Cancel");
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(event);
        return result;
    }

    /**
     * For a secondary pointer, getAction() carries the pointer index as well; a second finger down
     * is 0x105. The masked action is therefore checked as a fallback, and any other action gives
     * an empty string.
     */
    public static String eventActionToString(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                return "Down";

            case MotionEvent.ACTION_UP:
                return "Up";

            case MotionEvent.ACTION_MOVE:
                return "Move";

            case MotionEvent.ACTION_CANCEL:
                return "Cancel";

            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";

            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";

            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";

        }
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            default:
                return "";
        }
    }

    /**
     * Order matters: the trace and pattern flags are updated before a possible submission on UP or
     * CANCEL. Snapshots are added after it, so a final ACTION_UP's points are recorded only when
     * trySubmit returned false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // bypass
        if (this.stampDisabled)
            return super.dispatchTouchEvent(event);

        int touchCount;
        touchCount = event.getPointerCount();
        int curPointerCount = event.getPointerCount();

        // clString is set only here, so the trace check below expects each gesture to start with
        // ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            prevEventTime = event.getEventTime();
            prevPointerCount = 0;
            firstTouch = true;
            prevTerm = 0;
            prevPinTouchCount = 5;
            clString = "";

        }

        // Tracing starts at the first POINTER_DOWN and then covers every later event, moves
        // included. Example: a second finger landing 120 ms after down gives
        // '2+120+D,10.0,20.0+D,30.0,40.0^'; %03d pads 5 ms to 005.
        if(!clString.equals("") || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
        {
            int curTerm = (int)(event.getEventTime() - prevEventTime);

            String ac = (event.getAction() == MotionEvent.ACTION_MOVE) ? "M"
                    : (event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) ? "U"
                    : "D";
            String line = curPointerCount+"+"+String.format("%03d", curTerm);

            for(int i = 0; i < curPointerCount ; i++)
            {
                line += "+"+ac+","+(event.getX(i)+this.getLeft())+","+(event.getY(i)+this.getTop());
            }
            line += "^";

            clString += line;
        }

        // Only non-move events take part in the timing, so only changes in finger count are
        // measured.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            int curTerm = (int)(event.getEventTime() - prevEventTime);
            // 이전 이벤트와의 간격이 patternLimit보다 길 때만 손가락 수를 패턴 플래그로 기록합니다.
            if (curTerm > prevTerm + EchossManager.patternLimit) {
                // Until the first finger lifts, the count held before this event is marked.
                // Example: DOWN at 0, then POINTER_DOWN at 400 with patternLimit below 400, marks
                // flag 1. The first such count above one becomes focusedTouchCount.
                if (firstTouch) {
                    if (prevPointerCount < EchossManager.patternCount)
                        this.focusingFlags[prevPointerCount] = true;
                    if (focusedTouchCount == 0 && prevPointerCount > 1)
                        focusedTouchCount = prevPointerCount;
                } else if (prevPinTouchCount != curPointerCount) {
                    // After the first lift, the count this event reaches is marked when it differs
                    // from the last marked one. Dropping below focusedTouchCount reorders the
                    // snapshots and lowers focusedTouchCount.
                    if (curPointerCount < EchossManager.patternCount)
                        this.focusingFlags[curPointerCount] = true;
                    if (focusedTouchCount > curPointerCount) {
                        changeCoordinate(event);
                        focusedTouchCount = curPointerCount;
                    }
                    prevPinTouchCount = curPointerCount;
                }
            }
            // Updated on every non-move event, held long or not, so each interval is measured from
            // the previous count change.
            prevTerm = curTerm;
            prevPointerCount = curPointerCount;
            // The first POINTER_UP itself is still handled by the first-touch branch above; only
            // later events use the other branch.
            if (firstTouch) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
                    firstTouch = false;
            }
        }

        // getAction() equals ACTION_UP only when the last finger lifts; POINTER_UP events don't
        // match these cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.submited = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Already sent in this gesture: the event is passed on without another attempt.
                if (this.submited){
                    return handleDispatchTouchEventResult(event, true);
                }else{
                    boolean result = trySubmit(0);
                    if(result == true)
                    {
                        return handleDispatchTouchEventResult(event, result);
                    }
                }
                break;
        }

        // 손가락 수가 많을수록 좌표 기록을 갱신합니다.
        if (touchCount >= EchossManager.getAuthProcessDotCount()) {

            // Using <= appends a snapshot on every event, moves included, while the count stays at
            // its maximum, so the list grows through the gesture; fewer fingers add nothing. Slots
            // from the current count up to patternCount are padded with -1.
            if (touchCounter <= curPointerCount) {
                touchCounter = curPointerCount;
                ArrayList<EchossPoint> coordinates = new ArrayList<>();
                touchCoordinates.add(coordinates);
                for (int i = 0; i < EchossManager.patternCount; i++) {
                    if (i > curPointerCount - 1)
                        coordinates.add(new EchossPoint(-1, -1, -1));
                    else
                        coordinates.add(new EchossPoint(event.getX(i) + this.getLeft(), event.getY(i) + this.getTop(), event.getSize(i)));
                }
            }

        } else if (touchCount >= EchossManager.getTouchDetectDotCount()) {

            // Below the auth threshold only the latest pointer set is kept, replacing the previous
            // one.
            if (touchCounter <= curPointerCount) {
                touchCounter = curPointerCount;
                touchPoints.clear();
                for (int i = 0; i < curPointerCount; i++) {
                    EchossPoint point = new EchossPoint(event.getX(i) + this.getLeft(), event.getY(i) + this.getTop(), event.getSize(i));
                    touchPoints.add(point);
                }
            }
        }

        return handleDispatchTouchEventResult(event, true);
    }

    //서비스 일시중단
    public void echossDisableStamp(boolean disabled) {
        // Takes effect from the next event; no recorded state is cleared here.
        this.stampDisabled = disabled;
    }

    public int getAllowingTouchPointCount() {
        return allowingTouchPointCount;
    }

    //hash키 가져오기
    public String getHashKey() {
        return EchossManager.getSignatureHash(this.getContext());

    }

    //좌표 정보를 문자열로 전환
    public EchossPointStr getStringData(int arrayIdx, int term) {
        String x;
        String y;
        String size;

        String startPos;
        String explainPos;
        String endPos;

        // Draws on the first, second-to-last and last snapshots, or on fewer when fewer exist.
        // Example: four snapshots whose slot has x values 10, 12, 15 and 18 give x =
        // '10.0,15.0,18.0'.
        int recordCnt = this.touchCoordinates.size();

        if (recordCnt >= 3) {

            startPos = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).x);
            explainPos = String.valueOf(this.touchCoordinates.get(recordCnt - 2).get(arrayIdx).x);
            endPos = String.valueOf(this.touchCoordinates.get(recordCnt - 1).get(arrayIdx).x);
            x = startPos + "," + explainPos + "," + endPos;

            startPos = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).y);
            explainPos = String.valueOf(this.touchCoordinates.get(recordCnt - 2).get(arrayIdx).y);
            endPos = String.valueOf(this.touchCoordinates.get(recordCnt - 1).get(arrayIdx).y);

            y = startPos + "," + explainPos + "," + endPos;

            startPos = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).size);
            explainPos = String.valueOf(this.touchCoordinates.get(recordCnt - 2).get(arrayIdx).size);
            endPos = String.valueOf(this.touchCoordinates.get(recordCnt - 1).get(arrayIdx).size);

            size = startPos + "," + explainPos + "," + endPos;
        }
        else if (recordCnt >= 2) {

            startPos = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).x);
            explainPos = String.valueOf(this.touchCoordinates.get(recordCnt - 1).get(arrayIdx).x);
            x = startPos + "," + explainPos;

            startPos = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).y);
            explainPos = String.valueOf(this.touchCoordinates.get(recordCnt - 1).get(arrayIdx).y);

            y = startPos + "," + explainPos;

            startPos = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).size);
            explainPos = String.valueOf(this.touchCoordinates.get(recordCnt - 1).get(arrayIdx).size);

            size = startPos + "," + explainPos;
        }
        //0개 이거나1개 일 때
        else {
            x = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).x);
            y = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).y);
            size = String.valueOf(this.touchCoordinates.get(0).get(arrayIdx).size);
        }

        EchossPointStr pointStr = new EchossPointStr(x, y, size);

        return pointStr;
    }

    //view 표시 크기 설정
    public void init(DisplayMetrics displayMetrics) {
        // trySubmit reads this for the dpi, density, xdpi, ydpi and pixel-size fields, so it must
        // be set before any gesture ends.
        this.displayMetrics = displayMetrics;

    }

    //에러 이벤트 전송
    public void onError(String errorCode, String errorMessage) {

        // Calls the page function named by stampLanguage, passing the code and the message as
        // single-quoted strings.
        this.loadUrl("javascript:"+EchossManager.stampLanguage+"(\'"+ errorCode + "\',\'" + errorMessage+"\');");
    }

    //최대 터치 포인트 카운트 설정
    public void setAllowingTouchPointCount(int count) {
        // Read by handleDispatchTouchEventResult on each POINTER_DOWN; lower values make the
        // WebView's own gesture cancel sooner.
        this.allowingTouchPointCount = count;
    }

    //gps 정보 설정
    public void setLocation(String latitude, String longitude) {
        EchossManager.setLoc(latitude, longitude);
    }
}
