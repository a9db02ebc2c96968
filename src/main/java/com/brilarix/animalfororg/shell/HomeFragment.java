/*
 * Shows a paged list of work orders fetched from the phone/antitask endpoint, with a toggle to a
 * calendar page loaded into a WebView. onActivityCreated wires the views, builds the filter popup
 * through iniPopupWindow, loads the calendar and calls initData for page one. Pull-to-refresh,
 * sort taps and the popup's confirm button call initData again, while reaching the list end calls
 * loadmore to append the next page. Both requests send the same shared fields (status, start, end,
 * sort_type, query_text and the paging counters), so whatever the popup, date dialog and sort
 * button last set is what the next request carries. JobAdapter renders dataList, which initData
 * replaces and loadmore extends.
 */
package com.brilarix.animalfororg.shell;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.XListView.XListView;
import com.brilarix.animalfororg.application.AppParams;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;
import com.brilarix.animalfororg.tabbar.TabFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  工作单Fragment
 */
public class HomeFragment extends TabFragment {
    private static final String DEBUG_TAG = "HomeFragment";
    private View rootView;
    private MainActivity activity;
    //进入搜索页
    private TextView seachTextView; 
    //打开筛选弹窗
    private TextView filterTextView;
    private TextView orderView;
    //弹窗
    private PopupWindow popupWindow;
    private TextView seachcloseTextView;
    private RadioGroup searchRadioGroup;
    private RadioButton noRadioButton;
    private RadioButton yesRadioButton;
    private TextView startTextView;
    private TextView endTextView;
    private RadioButton allRadioButton;
    private AlertDialog alertDialog;
    //列表/日历切换
    private RadioGroup radioGroup;
    private RadioButton listRadioButton;
    private RadioButton calendarButton;
    private LinearLayout jobLayout;
    private LinearLayout calendarLayout;
    private WebView calendarWebView;
    //select
    private Spinner spinner;

    /**
     * Rows currently shown. The adapter reads this field directly, so any reassignment must be
     * followed by notifyDataSetChanged for the list to change.
     */
    private JSONArray dataList = new JSONArray();
    private XListView jobListView;
    JobAdapter mSchedule;
    
    private String query_text = "";
    /**
     * Status filter sent with each request: empty for all, or the value the popup's no or yes
     * radio button sets, "1" or "2".
     */
    private String status = "";
    /**
     * Date bounds in yyyy-MM-dd form, filled by the date dialog; an empty string means that bound
     * is not sent as a limit.
     */
    private String start = "";
    private String end = "";
    /**
     * The sort column is fixed; only sort_type changes, and the sort button sets it to DESC or
     * empty.
     */
    private String sort_col = "inoc_date";
    private String sort_type = "";
    
    /**
     * Rows requested per page. curr_page is the last page asked for and total_page comes from the
     * latest reply; loadmore stops asking once curr_page reaches total_page.
     */
    private int page_size = 8;
    private int curr_page = 1;
    private int total_page = 1;
    
    /**
     * True while the sort button shows an arrow; the orderView click handler uses it to step
     * through its three looks.
     */
    private boolean isOrder = false;
    
    /**
     * Which bound the date dialog edits: "start", "end", or empty when neither field was tapped.
     */
    private String searchDate = "";
    
    /**
     * Shared by getCurrdate and the picker's change listener, so dialog dates and request
     * parameters use one format.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * currdate is the date the picker opens on; selectDate follows the picker and is what the
     * positive button stores.
     */
    private String currdate = "";
    private String   selectDate = "";
    
    /**
     * Built once when the fragment object is created, so it carries the host and token values
     * current at that moment.
     */
    private String calendarUrl = ApplicationEx.host+"/phone/calendar?app_token="+ApplicationEx.api_token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls and detached from any earlier parent
        // first, because Android refuses to add a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.home_fragment, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
 
        // Views are looked up through the activity, which works once the fragment's view is
        // attached to the activity's hierarchy.
        activity = (MainActivity) getActivity();
        //筛选
        filterTextView = (TextView)activity.findViewById(R.id.home_search);
        filterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow is created by iniPopupWindow later in this method, before any click
                // can arrive.
                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0); //显示PopupWindow
            }
        });
        seachTextView = (TextView)activity.findViewById(R.id.home_btn_search);
        seachTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent  intent = new Intent(activity, SearchActivity.class);
                startActivity(intent);
            }
        });
        radioGroup = (RadioGroup)activity.findViewById(R.id.home_group);
        listRadioButton = (RadioButton)activity.findViewById(R.id.home_radio_list);
        calendarButton = (RadioButton)activity.findViewById(R.id.home_radio_calendar);
        jobLayout = (LinearLayout)activity.findViewById(R.id.home_job_lauyout);
        calendarLayout = (LinearLayout)activity.findViewById(R.id.home_calendar_layout);
        calendarWebView = (WebView)activity.findViewById(R.id.home_calendar_webview);
        WebSettings webSettings = calendarWebView.getSettings();  
        webSettings.setJavaScriptEnabled(true);  
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        calendarWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色  
        calendarWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
        calendarWebView.setWebViewClient(new WebViewClient(){  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                  //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器  
                  view.loadUrl(url);  
                  return true;  
            }  
        });  
        // The calendar page reaches dayClick through the global name Android, for example by
        // calling Android.dayClick with a day string.
        calendarWebView.addJavascriptInterface(new JsInterface(activity), "Android");
        // Has to run before the list, sort and filter listeners can fire, since they all use
        // popupWindow.
        iniPopupWindow();
        // Swaps which of the two panels is visible and which button gets the title color; the
        // WebView keeps its loaded page while hidden.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId ==listRadioButton.getId()) {
                    listRadioButton.setTextColor(getResources().getColor(
                            R.color.colorhometitle));
                    calendarButton.setTextColor(getResources().getColor(
                            R.color.colorhomeinfo));
                    jobLayout.setVisibility(View.VISIBLE);
                    calendarLayout.setVisibility(View.GONE);
                } else {
                    listRadioButton.setTextColor(getResources().getColor(
                            R.color.colorhomeinfo));
                    calendarButton.setTextColor(getResources().getColor(
                            R.color.colorhometitle));
                    jobLayout.setVisibility(View.GONE);
                    calendarLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        initCalendar();

        jobListView = (XListView)activity.findViewById(R.id.jobListView);
        // Requests page one with the initial empty filters and no sort direction.
        initData();
        mSchedule = new JobAdapter(activity);
        jobListView.setAdapter(mSchedule);
        jobListView.setPullLoadEnable(true);
        jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the filter popup is open. The position is reduced by one
                // before indexing dataList, so the first data row arrives as position 1. The uuid
                // reaches JobinfoActivity through the static AppParams.jobUuid, not through the
                // intent.
                if (!popupWindow.isShowing()) {
                    try {
                        String uuid = dataList.getJSONObject(position-1).getString("uuid");

                        Intent intent = new Intent(activity, JobinfoActivity.class);
                        AppParams.jobUuid = uuid;
                        startActivity(intent);
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Checked after the listener is attached so the list panel and button colors are applied
        // through it.
        listRadioButton.setChecked(true);
        jobListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over from page one, so rows appended by earlier loadmore calls
                // are dropped.
                initData();
            }

            @Override
            public void onLoadMore() {
                loadmore();
            }
        });
        
        orderView = (TextView) activity.findViewById(R.id.home_dateorder);
        orderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves through three looks: from plain it sets DESC with a down arrow;
                // from DESC it clears sort_type and shows an up arrow while isOrder stays true;
                // from there it removes the arrow and returns to plain. The list is then reloaded
                // from page one with the new sort_type.
                if (!popupWindow.isShowing()) {
                    if(isOrder){
                        if("".equals(sort_type)){
                            sort_type = "";
                            orderView.setTextColor(getResources().getColor(R.color.white));
                            orderView.setCompoundDrawables(null, null, null, null);
                            isOrder = false;
                        } else {
                            sort_type = "";
                            orderView.setTextColor(getResources().getColor(R.color.colortoolbar));
                            Drawable drawable = getResources().getDrawable(R.mipmap.up_3_22);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            orderView.setCompoundDrawables(null, null, drawable, null);
                        }
                    } else {
                        sort_type = "DESC";
                        orderView.setTextColor(getResources().getColor(R.color.colortoolbar));
                        Drawable drawable= getResources().getDrawable(R.mipmap.down_3_22);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        orderView.setCompoundDrawables(null, null, drawable, null);
                        isOrder = true;
                    }
                    initData();
                }
            }
        });
        
    }
    
    private void initCalendar() {
        // The page is loaded once here; later visits to the calendar panel show it as already
        // loaded.
        calendarWebView.loadUrl(calendarUrl);
    }

    /**
     * Starts over from page one. Resetting curr_page before the request is what lets loadmore's
     * callbacks recognise older replies: a page 3 reply arriving after this sees curr_page 1 and
     * is ignored.
     */
    private void initData() {
        curr_page = 1;
        total_page = 1;
        Map<String, String> params = new HashMap<>();
        params.put("app_token", ApplicationEx.api_token);
        params.put("curr_page", String.valueOf(curr_page));
        params.put("page_size",String.valueOf(page_size));
        params.put("sort_col",sort_col);
        params.put("sort_type",sort_type);
        params.put("start",start);
        params.put("end",end);
        params.put("status",status);
        params.put("query_text",query_text);
        new Http(activity)
        .url_simple("phone/antitask", params)
        .addDefaultHeader()
        .get()
        .execute(new HttpCallBack() {
            @Override
            public void onError(int code) {
                // Only the refresh spinner is stopped; the counters keep their reset values, so
                // curr_page 1 and total_page 1 keep loadmore from asking until a reload succeeds.
                jobListView.stopRefresh();
            }

            @Override
            public void onResponse(String result) {
            }

            @Override
            public void onResponse(JSONObject jsonObject) throws JSONException {
                // The reply replaces the held rows; for example a total_page of 4 lets loadmore
                // ask for pages 2, 3 and 4 in turn.
                total_page=jsonObject.getInt("total_page");
                dataList = jsonObject.getJSONArray("list");
                mSchedule.notifyDataSetChanged();
                jobListView.stopRefresh();
            }
        });
    }

    private void loadmore() {
        // curr_page is advanced before the request, and page holds the number sent with it so both
        // callbacks can compare it with curr_page.
        if(curr_page<total_page){
            curr_page+=1;
            final int page = curr_page;
            Map<String, String> params = new HashMap<>();
            params.put("app_token", ApplicationEx.api_token);
            params.put("curr_page", String.valueOf(curr_page));
            params.put("page_size",String.valueOf(page_size));
            params.put("sort_col",sort_col);
            params.put("sort_type",sort_type);
            params.put("start",start);
            params.put("end",end);
            params.put("status",status);
            params.put("query_text",query_text);
            new Http(activity)
            .url_simple("phone/antitask", params)
            .addDefaultHeader()
            .get()
            .execute(new HttpCallBack() {
                @Override
                public void onError(int code) {
                    // The failed page is asked for again next time, unless a reload started over.
                    if (curr_page == page) {
                        curr_page-=1;
                    }
                    jobListView.stopLoadMore();
                }

                @Override
                public void onResponse(String result) {
                }

                @Override
                public void onResponse(JSONObject jsonObject) throws JSONException {
                    // The next page is joined onto the rows already held, unlike initData, which
                    // replaces them; a page asked for before a reload started over is dropped.
                    if (curr_page == page) {
                        total_page=jsonObject.getInt("total_page");
                        dataList=ApplicationEx.joinJSONArray(dataList,jsonObject.getJSONArray("list"));
                    }
                    mSchedule.notifyDataSetChanged();
                    jobListView.stopLoadMore();
                }
            });
        }else {
            // With no pages left, for example curr_page 3 and total_page 3, no request is made and
            // the load-more footer is just stopped.
            mSchedule.notifyDataSetChanged();
            jobListView.stopLoadMore();
        }
    }
    /**
     * 工作单列表适配器
     */

    private class JobAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public JobAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return dataList.length();

        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position holds no JSON object; the exception is only printed.
            JSONObject jsonObject = null;
            try {
                jsonObject = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return  jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try{
                JSONObject temp = dataList.getJSONObject(position);
                // Recycled rows carry their ViewHolder as the tag, so the six TextViews are looked
                // up only when a row is first inflated.
                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                } else{
                    convertView = inflater.inflate(R.layout.job_item, null);
                    holder = new ViewHolder();
                    holder.jobtitle = (TextView) convertView.findViewById(R.id.jobtitle);
                    holder.jobaddress = (TextView) convertView.findViewById(R.id.jobaddress);
                    holder.jobdate = (TextView) convertView.findViewById(R.id.jobdate);
                    holder.jobusername = (TextView) convertView.findViewById(R.id.jobusername);
                    holder.jobphone = (TextView) convertView.findViewById(R.id.jobphone);
                    holder.jobanimal = (TextView) convertView.findViewById(R.id.jobanimal);
                    convertView.setTag(holder);

                }

                if (temp != null) {
                    // Each field is a required key: getString throws if one is missing, and then
                    // none of the six texts is set for this row.
                    String jobtitle =  "["+ temp.getString("group_name")+"]" +temp.getString("title");
                    String jobdate = "时间:" +temp.getString("inoc_date");
                    String jobaddress = "地址:" + temp.getString("customer_address");
                    String jobusername = "畜主:" + temp.getString("customer_name");
                    String jobphone = "电话:" + temp.getString("customer_phone");
                    String jobanimal ="畜种:" + temp.getString("breed_name");

                    holder.jobtitle.setText(jobtitle);
                    holder.jobdate.setText(jobdate);
                    holder.jobaddress.setText(jobaddress);
                    holder.jobusername.setText(jobusername);
                    holder.jobphone.setText(jobphone);
                    holder.jobanimal.setText(jobanimal);
                    
                    // The icon is cleared in the else branch because rows are recycled; without it
                    // a row reused from a status "2" item would keep the coin.
                    if("2".equals(temp.getString("status"))){
                        Drawable drawable= getResources().getDrawable(R.mipmap.coin32);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.jobtitle.setCompoundDrawables(null, null, drawable, null);
                        holder.jobtitle.setCompoundDrawablePadding(30);
                    }else{
                        holder.jobtitle.setCompoundDrawables(null, null, null, null);
                    }

                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            public TextView jobtitle;
            public TextView jobaddress;
            public TextView jobdate;
            public TextView jobusername;
            public TextView jobphone;
            public TextView jobanimal;
        }
    }
    
    /**
     * 创建pop
     */
    void iniPopupWindow(){
        // Builds the filter popup once. Its listeners write the shared filter fields, and only the
        // confirm button sends them, by calling initData.
        LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout=inflater.inflate(R.layout.popupwindow,null);
        Button button=(Button)layout.findViewById(R.id.comfire);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                
                // Reloads with the filters as they stand, then colors the filter label by whether
                // any of start, end or status is set; for example status "1" alone turns it the
                // toolbar color.
                initData();
                //点 击消失
                popupWindow.dismiss();
                if(start.equals("") &&
                        end.equals("") &&
                        status.equals("")){
                    filterTextView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    filterTextView.setTextColor(getResources().getColor(R.color.colortoolbar));
                }
            }
        });
        //关闭搜索条件
        seachcloseTextView =(TextView)layout.findViewById(R.id.home_search_close);
        seachcloseTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clears the popup's filters without reloading, so the list keeps its rows until
                // the next refresh, sort tap or confirm. Checking the all button also sets status
                // through the group listener.
                popupWindow.dismiss();
                status = "";
                end = "";
                start = "";
                searchDate = "";
                startTextView.setText(start);
                endTextView.setText(end);
                allRadioButton.setChecked(true);
            }
        });
        searchRadioGroup = (RadioGroup)layout.findViewById(R.id.home_search_group);

        noRadioButton = (RadioButton)layout.findViewById(R.id.home_radio_no);
        allRadioButton = (RadioButton)layout.findViewById(R.id.home_radio_all);
        yesRadioButton = (RadioButton)layout.findViewById(R.id.home_radio_yes);
        //设置状态选择
        searchRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to the status value sent with requests; an unknown id
                // falls back to empty, meaning all.
                if(checkedId ==allRadioButton.getId()) {
                    status = "";
                } else if(checkedId ==noRadioButton.getId()) {
                    status = "1";
                } else if(checkedId ==yesRadioButton.getId()) {
                    status = "2";
                } else{
                    status = "";
                }
            }
        });

        //显示时间选择
        startTextView = (TextView)layout.findViewById(R.id.home_search_date_start);
        endTextView = (TextView)layout.findViewById(R.id.home_search_date_end);
        startTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // searchDate must be set before openDateDialog, which reads it to choose the bound
                // to show and later store.
                searchDate = "start";
                openDateDialog();
            }
        });
        endTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                searchDate = "end";
                    openDateDialog();
            }
        });
        // Created focusable so the popup's buttons, radio group and date fields take input.
        popupWindow=new PopupWindow(layout,ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setOutsideTouchable(false);

    }

    /**
     * 打开日期选择
     */
    @SuppressLint("InflateParams")
	private void openDateDialog(){
        // The picker opens on the bound being edited.
        if(searchDate.equals("end")){
            currdate = end;
        } else if(searchDate.equals("start")){
            currdate = start;
        } else {
            currdate = "";
        }
        
        // An unset bound opens the picker on today.
        if("".equals(currdate)){
            currdate = getCurrdate();
        }
        // Defaulting selectDate here means pressing the positive button without moving the picker
        // stores the date it opened on.
        selectDate = currdate;//默认当前日期
        LinearLayout dateLinearLayout = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.comm_date, null);
        DatePicker datePicker = (DatePicker) dateLinearLayout
                .findViewById(R.id.datepicker);

        // currdate is yyyy-MM-dd, so the split gives year, month and day. The month is reduced by
        // one because DatePicker counts months from 0, so "03" opens on index 2.
        String[] date = currdate.split("-");
        datePicker.init(Integer.valueOf(date[0]), Integer.valueOf(date[1])-1,Integer.valueOf(date[2]),
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        // Calendar.getInstance fills in the current time of day; only the date
                        // part survives formatting.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, monthOfYear, dayOfMonth);
                        selectDate = dateFormat.format(calendar.getTime());
                    }
                });

        // 设置日期对话框
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.jobinfo_btn_time)
                .setView(dateLinearLayout)
                .setPositiveButton("选择",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int whichButton) {
                                // Stores the picked date into the bound named by searchDate and
                                // shows both bounds in the popup; nothing is sent until the popup
                                // is confirmed.
                                if(searchDate.equals("end")){
                                    end = selectDate;
                                } else if(searchDate.equals("start")){
                                    start = selectDate;
                                } else {
                                    start = "";
                                    end = "";
                                }
                                startTextView.setText(start);
                                endTextView.setText(end);
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling clears the bound being edited rather than keeping its
                        // previous value.
                        if(searchDate.equals("end")){
                            end = "";
                        } else if(searchDate.equals("start")){
                            start = "";
                        } else {
                            start = "";
                            end = "";
                        }
                        startTextView.setText(start);
                        endTextView.setText(end);
                    }
                }).show();
        
    }
    /**
     * 当前日期
     */
    private String getCurrdate() {
        // 取得当前时间
        Calendar calendar = Calendar.getInstance();
        // Today's date in the device's default time zone, in the same yyyy-MM-dd form as the
        // bounds.
        return dateFormat.format(calendar.getTime());
    }

    
    /**
     * Only methods marked with JavascriptInterface are reachable from the calendar page through
     * this object.
     */
    private class JsInterface{  
        private Context context;  
  
        public JsInterface(Context context) {  
            this.context = context;  
        }  
  
        @JavascriptInterface  
        public void dayClick(String date) {
            // The clicked day reaches JobListActivity through the static AppParams.inoc_date, not
            // through the intent.
            AppParams.inoc_date = date;
            Intent  intent = new Intent(activity, JobListActivity.class);
            startActivity(intent);
        }  
    }  
}
