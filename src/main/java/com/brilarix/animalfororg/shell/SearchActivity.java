/*
 * Lets the user search tasks on the server and page through the matches in a pull-to-refresh list.
 * Typing switches the single button between a search label and a close label. Pressing it in
 * search mode copies the text into query_text and calls initData, which fetches page 1 from
 * "phone/antitask" and replaces dataList. Reaching the list end calls loadmore, which fetches the
 * next page and appends it; curr_page and total_page, shared by both methods, stop requests past
 * the last page. SearchAdapter draws rows straight from dataList, and a tapped row's uuid reaches
 * JobinfoActivity through AppParams.jobUuid.
 */
package com.brilarix.animalfororg.shell;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.XListView.XListView;
import com.brilarix.animalfororg.application.AppParams;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Rows shown by the list. initData assigns a new array and loadmore assigns a joined one, so
     * the adapter reads this field on each call rather than holding its own reference.
     */
    private JSONArray dataList = new JSONArray();
    private Map<String, String> params = new HashMap<>();
    private EditText searchEditText;
    SearchAdapter mSchedule;
    private Button searchButton = null;
    /**
     * Sent as the search text on every page request. It changes only when the button is pressed in
     * search mode, so later typing does not alter load-more pages of the same search.
     */
    private String query_text = "";
    /**
     * status and sort_type go out as empty strings, and sort_col fixes the sort column of every
     * request.
     */
    private String status = "";
    private String sort_col = "inoc_date";
    private String sort_type = "";

    /**
     * Paging state shared by initData and loadmore. page_size is the rows per request, curr_page
     * the last page asked for, and total_page the count last reported by the server. Another page
     * is requested only while curr_page < total_page.
     */
    private int page_size = 8;
    private int curr_page = 1;
    private int total_page = 1;

    private XListView searchListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        searchButton = (Button) findViewById(R.id.search_btn);
        searchEditText = (EditText) findViewById(R.id.search_text);

        searchListView = (XListView) findViewById(R.id.searchListView);
        mSchedule = new SearchAdapter(this);
        searchListView.setAdapter(mSchedule);

        // Turns on the load-more gesture, whose callback onLoadMore below calls loadmore.
        searchListView.setPullLoadEnable(true);

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Click positions are taken as one past the dataList index, so position 1
                    // opens the first row. The uuid travels through the static AppParams.jobUuid
                    // rather than the Intent, so it is set before startActivity.
                    String uuid = dataList.getJSONObject(position - 1).getString("uuid");
                    Intent intent = new Intent(SearchActivity.this, JobinfoActivity.class);
                    AppParams.jobUuid = uuid;
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text turns the button into a close button and any text into a search
                // button; onClick then decides by this label.
                if(searchEditText.getText().toString().equals(""))
                    searchButton.setText(R.string.search_btn_close);
                else
                    searchButton.setText(R.string.search_btn_search);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's mode is read back from its visible label. A search restarts at page
                // 1 and flips the label to close, so a second press without editing closes the
                // screen instead of searching again.
                if(searchButton.getText().toString().equals(getResources().getString(R.string.search_btn_search))) {
                    query_text = searchEditText.getText().toString();
                    initData();
                    searchButton.setText(R.string.search_btn_close);
                } else {
                    finish();
                }
            }
        });

        searchListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the current query_text from page 1 and discards rows
                // loaded so far.
                initData();
            }

            @Override
            public void onLoadMore() {
                loadmore();
            }
        });
    }

    /**
     * Starts the current search over at page 1. total_page drops to 1 at once, so loadmore
     * requests nothing until this response reports the real count.
     */
    private void initData() {
        curr_page = 1;
        total_page = 1;

        Map<String, String> params = new HashMap<>();
        params.put("app_token", ApplicationEx.api_token);
        params.put("curr_page", String.valueOf(curr_page));
        params.put("page_size", String.valueOf(page_size));
        params.put("sort_col", sort_col);
        params.put("sort_type", sort_type);
        params.put("status", status);
        params.put("query_text", query_text);

        // On failure only the refresh indicator stops, and the previous dataList stays on screen.
        new Http(this).url_simple("phone/antitask", params).addDefaultHeader().get().execute(new HttpCallBack() {
            @Override
            public void onError(int code) {
                searchListView.stopRefresh();
            }

            @Override
            public void onResponse(String result) { }

            @Override
            public void onResponse(JSONObject jsonObject) throws JSONException {
                total_page = jsonObject.getInt("total_page");
                // Replaces the rows rather than appending, then tells the adapter to redraw.
                dataList = jsonObject.getJSONArray("list");
                mSchedule.notifyDataSetChanged();
                searchListView.stopRefresh();
            }
        });
    }

    private void loadmore() {
        // For example, with total_page 3 and curr_page 1 this asks for page 2, while at curr_page
        // 3 nothing is requested.
        if(curr_page < total_page) {
            curr_page++;
            // Records which page this request is for, so the callbacks can tell whether initData
            // reset curr_page while the request was in flight.
            final int page = curr_page;
            Map<String, String> params = new HashMap<>();
            params.put("app_token", ApplicationEx.api_token);
            params.put("curr_page", String.valueOf(curr_page));
            params.put("page_size", String.valueOf(page_size));
            params.put("sort_col", sort_col);
            params.put("sort_type", sort_type);
            params.put("status", status);
            params.put("query_text", query_text);

            new Http(this).url_simple("phone/antitask", params).addDefaultHeader().get().execute(new HttpCallBack() {
                @Override
                public void onError(int code) {
                    // The failed page is asked for again next time, unless a new search started over.
                    if (curr_page == page) {
                        curr_page--;
                    }
                    searchListView.stopLoadMore();
                }

                @Override
                public void onResponse(String result) { }

                @Override
                public void onResponse(JSONObject jsonObject) throws JSONException {
                    // Appends the new page after the rows already shown; a page asked for before a
                    // new search started over is dropped.
                    if (curr_page == page) {
                        total_page = jsonObject.getInt("total_page");
                        dataList = ApplicationEx.joinJSONArray(dataList, jsonObject.getJSONArray("list"));
                    }
                    mSchedule.notifyDataSetChanged();
                    searchListView.stopLoadMore();
                }
            });
        } else {
            // No further page exists, so only the load-more indicator is stopped.
            mSchedule.notifyDataSetChanged();
            searchListView.stopLoadMore();
        }
    }

    /**
     * Reads rows directly from the activity's dataList. getCount follows that array's length, so
     * notifyDataSetChanged is enough after dataList is replaced or joined.
     */
    private class SearchAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public SearchAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the row cannot be read as a JSONObject.
            JSONObject jsonObject = null;
            try {
                jsonObject = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                JSONObject temp = dataList.getJSONObject(position);
                ViewHolder holder;
                // A recycled row is reused only if its tag is a ViewHolder. Otherwise job_item is
                // inflated and its six TextViews are looked up once and cached in the tag.
                if(convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                }else{
                    convertView = inflater.inflate(R.layout.job_item, null);
                    holder = new ViewHolder();
                    holder.jobtitle = (TextView) convertView.findViewById(R.id.jobtitle);
                    holder.jobaddress = (TextView) convertView.findViewById(R.id.jobaddress);
                    holder.jobdate = (TextView) convertView.findViewById(R.id.jobdate);
                    holder.jobusername = (TextView)convertView.findViewById(R.id.jobusername);
                    holder.jobphone = (TextView)convertView.findViewById(R.id.jobphone);
                    holder.jobanimal = (TextView)convertView.findViewById(R.id.jobanimal);
                    convertView.setTag(holder);
                }
                if(temp != null){
                    // The title is the group in brackets followed by the title, e.g. group_name
                    // "A" and title "B" give "[A]B". Each other line is a fixed label before its
                    // field. getString throws JSONException for a missing key, which the outer
                    // catch logs.
                    String jobtitle = "[" + temp.getString("group_name") + "]" + temp.getString("title");
                    String jobdate = "时间:" + temp.getString("inoc_date");
                    String jobaddress = "地址:" + temp.getString("customer_address");
                    String jobusername = "畜主:" + temp.getString("customer_name");
                    String jobphone = "电话:" + temp.getString("customer_phone");
                    String jobanimal = "畜种:" + temp.getString("breed_name");
                    holder.jobtitle.setText(jobtitle);
                    holder.jobdate.setText(jobdate);
                    holder.jobaddress.setText(jobaddress);
                    holder.jobusername.setText(jobusername);
                    holder.jobphone.setText(jobphone);
                    holder.jobanimal.setText(jobanimal);

                    // Rows with status "2" get an icon right of the title, sized to its own
                    // minimum bounds and padded 30 pixels. The else branch clears it because a
                    // recycled view may still carry the icon from an earlier row.
                    if("2".equals(temp.getString("status"))) {
                        Drawable drawable = getResources().getDrawable(R.mipmap.coin32);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.jobtitle.setCompoundDrawables(null, null, drawable, null);
                        holder.jobtitle.setCompoundDrawablePadding(30);
                    } else {
                        holder.jobtitle.setCompoundDrawables(null, null, null, null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Holds a row's TextViews so recycled rows skip findViewById.
         */
        class ViewHolder
        {
            public TextView jobtitle;
            public TextView jobaddress;
            public TextView jobdate;
            public TextView jobusername;
            public TextView jobphone;
            public TextView jobanimal;

        }
    }
}
