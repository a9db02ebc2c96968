/*
 * Shows a paged, pull-to-refresh list of jobs for the single date held in AppParams.inoc_date,
 * fetched from the "phone/antitask" endpoint. initData resets paging and replaces dataList with
 * the first page, while loadmore asks for the next page and appends it. The XListView refresh and
 * load-more callbacks drive these two methods. JobAdapter reads the dataList field directly on
 * every call, so each change to dataList is followed by notifyDataSetChanged. Tapping a row puts
 * its uuid in AppParams.jobUuid and then opens JobinfoActivity.
 */
package com.brilarix.animalfororg.shell;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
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

public class JobListActivity extends AppCompatActivity {
    JobAdapter mSchedule;
    private XListView jobListView;
    private Spinner spinner;

    /**
     * The one list the adapter draws from; initData replaces it with a fresh page and loadmore
     * grows it by joining on later pages.
     */
    private JSONArray dataList = new JSONArray();        //数据集合

    private String query_text = "";
    private String status = "";
    private String sort_col = "inoc_date";
    private String sort_type = "";
    /**
     * Paging state: page_size rows per request, curr_page is the 1-based page last asked for, and
     * total_page is taken from the server's last successful reply.
     */
    private int page_size = 8;
    private int curr_page = 1;
    private int total_page = 1;
    private String inoc_date = "";
    private boolean isOrder = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joblist);

        // The same date becomes the toolbar title and both the start and end request parameters,
        // so the list covers exactly that one day.
        inoc_date = AppParams.inoc_date;    //工单所在的日期

        TextView toolbarTittleTextView = (TextView) findViewById(R.id.toolbar_title);
        toolbarTittleTextView.setText(inoc_date);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_joblist);
        // The title is blanked so only the custom toolbar_title text, set to the date above,
        // shows.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);


        jobListView = (XListView) findViewById(R.id.joblistListView);
        // The first request goes out before the adapter exists; the adapter reads dataList only
        // when the list asks it for rows.
        initData();
        mSchedule = new JobAdapter(this);
        jobListView.setAdapter(mSchedule);
        jobListView.setPullLoadEnable(true); //设置可以加载更多
        jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The click position is shifted down by one before indexing dataList, so
                    // position 1 opens the first job in the array.
                    String uuid = dataList.getJSONObject(position - 1).getString("uuid");
                    Intent intent = new Intent(JobListActivity.this, JobinfoActivity.class);
                    // The uuid goes to the next screen through the static AppParams field rather
                    // than as an Intent extra.
                    AppParams.jobUuid = uuid;
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        jobListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                initData();
            }

            @Override
            public void onLoadMore() {
                loadmore();
            }
        });

    }

    private void initData() {

        // Resetting both counters means a load-more still in flight now fails its page check and
        // is dropped. Load-more also stays idle until this request's reply sets a real total_page.
        curr_page = 1;
        total_page = 1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_token", ApplicationEx.api_token); // 请求参数
        params.put("curr_page", String.valueOf(curr_page)); // 请求参数
        params.put("page_size", String.valueOf(page_size)); // 请求参数
        params.put("sort_col", sort_col); // 请求参数
        params.put("sort_type", sort_type); // 请求参数
        params.put("status", status); // 请求参数
        params.put("query_text", query_text); // 请求参数
        params.put("start", inoc_date); // 请求参数
        params.put("end", inoc_date); // 请求参数


        new Http(this).url_simple("phone/antitask", params).addDefaultHeader().get()
                .execute(new HttpCallBack() {
                    @Override
                    public void onResponse(JSONObject jsonObject) throws JSONException {
                        // The whole array is replaced, so a refresh discards every page loaded so
                        // far and keeps only the first.
                        total_page = jsonObject.getInt("total_page");
                        dataList = jsonObject.getJSONArray("list");

                        mSchedule.notifyDataSetChanged();
                        jobListView.stopRefresh();
                    }

                    @Override
                    public void onError(int status) {
                        // On failure the old rows stay, and total_page stays at 1, so load-more
                        // does nothing until a later refresh succeeds.
                        jobListView.stopRefresh();
                    }

                    @Override
                    public void onResponse(String result) {
                    }
                });

    }

    /**
     * 加载更多数据
     */
    private void loadmore() {

        // Example: with total_page 3 and curr_page 1, page 2 is requested. Once curr_page reaches
        // 3, the else branch only closes the load-more indicator.
        if (curr_page < total_page) {
            curr_page = curr_page + 1;
            // The requested page number is captured so each callback can tell whether curr_page
            // has moved on since this request was sent.
            final int page = curr_page;
            Map<String, String> params = new HashMap<String, String>();
            params.put("app_token", ApplicationEx.api_token); // 请求参数
            params.put("curr_page", String.valueOf(curr_page)); // 请求参数
            params.put("page_size", String.valueOf(page_size)); // 请求参数
            params.put("sort_col", sort_col); // 请求参数
            params.put("sort_type", sort_type); // 请求参数
            params.put("status", status); // 请求参数
            params.put("query_text", query_text); // 请求参数
            params.put("start", inoc_date); // 请求参数
            params.put("end", inoc_date); // 请求参数


            new Http(this).url_simple("phone/antitask", params).addDefaultHeader().get()
                    .execute(new HttpCallBack() {
                        @Override
                        public void onResponse(JSONObject jsonObject) throws JSONException {
                            // A page asked for before a reload started over is dropped.
                            if (curr_page == page) {
                                total_page = jsonObject.getInt("total_page");
                                // The new page's rows are joined after the existing ones, and the
                                // result becomes dataList.
                                dataList =
                                        ApplicationEx.joinJSONArray(dataList, jsonObject.getJSONArray("list"));
                            }

                            // This runs even when the page was dropped, so the load-more indicator
                            // always closes.
                            mSchedule.notifyDataSetChanged();
                            jobListView.stopLoadMore();
                        }

                        @Override
                        public void onError(int status) {
                            // The failed page is asked for again next time, unless a reload started
                            // over.
                            if (curr_page == page) {
                                // Rolling back by one makes the next load-more send the same page
                                // number again.
                                curr_page = curr_page - 1;
                            }
                            jobListView.stopLoadMore();
                        }

                        @Override
                        public void onResponse(String result) {
                        }
                    });
        } else {
            // There are no pages left, so only the indicator is stopped.
            mSchedule.notifyDataSetChanged();
            jobListView.stopLoadMore();
        }

    }

    /**
     * Listview适配器
     */
    private class JobAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        /**
         * Keeps an inflater built from the activity for creating row views.
         */
        public JobAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is read from the current dataList field on each call, so a replaced or
            // joined array is picked up after notifyDataSetChanged.
            return dataList.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the entry at that index can't be read as an object.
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
                // A recycled row is reused only when its tag is a ViewHolder; otherwise a fresh
                // row is inflated and tagged.
                if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    // The row is inflated with no parent, so the list attaches it itself.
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
                    // Each getString throws when its key is missing. That jumps to the catch below
                    // and leaves a recycled row showing its previous job's text. Example:
                    // group_name "A" and title "B" give "[A]B".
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
                    // Only status "2" gets the coin icon. The else branch is needed because rows
                    // are recycled, and a reused row would otherwise keep the icon from an earlier
                    // job.
                    if ("2".equals(temp.getString("status"))) {
                        Drawable drawable = getResources().getDrawable(R.mipmap.coin32);
                        // setCompoundDrawables draws a drawable within the bounds it already has,
                        // so the bounds are set first to the icon's minimum size.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                                .getMinimumHeight());

                        holder.jobtitle.setCompoundDrawables(null, null, drawable, null);//画在右边
                        // Adds 30 pixels between the title text and the icon.
                        holder.jobtitle.setCompoundDrawablePadding(30);
                    } else {
                        holder.jobtitle.setCompoundDrawables(null, null, null, null);//清空
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches the six text views of one row so a recycled row needs no new findViewById
         * lookups.
         */
        class ViewHolder {
            public TextView jobtitle;
            public TextView jobdate;
            public TextView jobaddress;
            public TextView jobusername;
            public TextView jobphone;
            public TextView jobanimal;

        }
    }
}
