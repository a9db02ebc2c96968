/*
 * Shows one task's details and its list of sub-tasks, and lets the user mark the current sub-task
 * as done on a chosen date. onCreate wires the views and puts the token into params, then calls
 * initData. initData's JSON callback fills the header, stores status and next_vaccine_uuid,
 * replaces dataList, refreshes the adapter and scrolls to the current row. Clicking a row shows
 * its edit icon, which opens RemarkActivity; coming back with result code 1 reloads the list. The
 * commit button goes through doCommitDate: with no date chosen it opens the date picker, then asks
 * for confirmation, then sends the PUT and reloads on "ok".
 */
package com.brilarix.animalfororg.shell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.AppParams;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：任务详情
 */
public class JobinfoActivity extends AppCompatActivity {
	/**
	 * Request code for RemarkActivity, which is started from a row's edit icon and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE = 1;
	/**
	 * TextView定义
	 */
	private TextView groupTextView = null;
	private TextView titleTextView = null;
	private TextView usernameTextView = null;
	private TextView addressTextView = null;
	private TextView phoneTextView = null;
	private TextView animalxzTextView = null;
	private TextView animalpzTextView = null;
	private TextView animalcountTextView = null;
	private TextView animalageTextView = null;
	private TextView animalsexTextView = null;
	private ListView jobinfoListView;
	JobInfoAdapter mSchedule;
	/**
	 * Rows backing the adapter, read fresh on every adapter call. It starts empty, so the list
	 * shows nothing until initData replaces the whole array with the response's tasks.
	 */
	private JSONArray dataList = new JSONArray();
	/**
	 * Shared by the load request and the commit request; it holds only app_token, which is added
	 * in onCreate before the first initData.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Left margin for each row's vaccine block, computed once in onCreate and applied on every
	 * bind.
	 */
	private int leftmargin = 0;
	private Button commitButton = null;
	/**
	 * Date the picker opens on, in yyyy-MM-dd. It is set to today on first use and then reused.
	 */
	private String currdate = "";
	private String vaccineDate = "";
	/**
	 * Live picker value, and the date the user chooses for the commit. An empty commitDate means
	 * no date yet, which makes doCommitDate open the picker.
	 */
	private String selectDate = "";
	private String commitDate = "";
	private int currJobinfo = 0;
	/**
	 * Position of the row whose edit icon is showing; -1 until a row is clicked.
	 */
	private int currbz = -1;
	/**
	 * Task status from the last load; the value 2 makes doCommitDate refuse to commit.
	 */
	private int status = 0;
	private String uuid = "";
	private String curruuid = "";
	// 对话框定义
	private AlertDialog alertDialog;
	private AlertDialog commitAlertDialog;
	/**
	 * One formatter serves both today's date and picker results, so the split in openDateDialog
	 * gets year, month and day parts.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jobinfo);
		uuid = AppParams.jobUuid;
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// Example: a display 1080 pixels wide gives 1080 / 4 + 40 = 310.
		leftmargin = width / 4 + 40;
		((TextView) findViewById(R.id.toolbar_title))
				.setText(R.string.jobinfo_title);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_jobinfo);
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
		jobinfoListView = (ListView) findViewById(R.id.jobinfo_listview);
		groupTextView = (TextView) findViewById(R.id.jobinfo_group);
		titleTextView = (TextView) findViewById(R.id.jobinfo_title);
		usernameTextView = (TextView) findViewById(R.id.jobinfo_username);
		addressTextView = (TextView) findViewById(R.id.jobinfo_address);
		phoneTextView = (TextView) findViewById(R.id.jobinfo_phone);
		animalxzTextView = (TextView) findViewById(R.id.jobinfo_animalxz);
		animalpzTextView = (TextView) findViewById(R.id.jobinfo_animalpz);
		animalcountTextView = (TextView) findViewById(R.id.jobinfo_animalcount);
		animalageTextView = (TextView) findViewById(R.id.jobinfo_animalage);
		animalsexTextView = (TextView) findViewById(R.id.jobinfo_animalsex);
		commitButton = (Button) findViewById(R.id.jobinfo_btn_commit);
		params.put("app_token", ApplicationEx.api_token);
		initData();
		mSchedule = new JobInfoAdapter(this);
		jobinfoListView.setAdapter(mSchedule);
		// currJobinfo is only updated inside getView, so here it still holds its starting value of
		// 0; the list is scrolled to the current task once the tasks arrive.
		jobinfoListView.setSelection(currJobinfo);
		jobinfoListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Runs only when a row was picked before. If that row has scrolled off
						// screen, getChildAt returns null and nothing is hidden.
						if (currbz >= 0) {
							// 子视图下标相对于第一个可见项
							View lastView = parent.getChildAt(currbz - parent.getFirstVisiblePosition());
							if (lastView != null) {
								JobInfoAdapter.ViewHolder lastHolder = (JobInfoAdapter.ViewHolder) lastView
										.getTag();
								lastHolder.editbz.setVisibility(View.GONE);
							}
						}
						JobInfoAdapter.ViewHolder holder = (JobInfoAdapter.ViewHolder) view
								.getTag();
						holder.editbz.setVisibility(View.VISIBLE);
						// Remembered so the next click can hide this row's icon.
						currbz = position;
						try {
							JSONObject currObj = dataList.getJSONObject(position);
							// The picked row's uuid and remark go into shared AppParams fields,
							// because the edit icon starts RemarkActivity with an intent that has
							// no extras.
							AppParams.remark_vaccline_uuid = currObj.getString("uuid");
							AppParams.remark_content = currObj.getString("remark");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		commitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCommitDate();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 with this request code reloads; a cancel or any other result keeps
		// the current list.
		if (requestCode == REQUEST_CODE && resultCode == 1) {
			initData();
		}
	}

	/**
	 * Adapter reading rows straight from dataList, so replacing the array and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	private class JobInfoAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public JobInfoAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				// Returns null when the row cannot be read as an object.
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
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			try {
				JSONObject temp = dataList.getJSONObject(position);
				ViewHolder holder;
				// Inflate and look up the child views only for a new row; a recycled row reuses
				// the holder stored in its tag.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.jobinfo_item, null);

					holder = new ViewHolder();
					holder.jobinfo_xh = (TextView) convertView
							.findViewById(R.id.jobinfo_xh);
					holder.jobinfo_date = (TextView) convertView
							.findViewById(R.id.jobinfo_date);
					holder.jobinfo_yimiao = (TextView) convertView
							.findViewById(R.id.jobinfo_yimiao);
					holder.jobinfo_bz = (TextView) convertView
							.findViewById(R.id.jobinfo_bz);
					holder.yminfoLayout = (LinearLayout) convertView.findViewById(R.id.jobinfo_yimiaoinfo);
					holder.editbz = (ImageView) convertView.findViewById(R.id.edit_bz);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (temp != null) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.setMargins(leftmargin, 0, 0, 0);
					holder.yminfoLayout.setLayoutParams(lp);
					// Shown number is 1-based: position 0 shows "1".
					holder.jobinfo_xh.setText(String.valueOf(position + 1));
					holder.jobinfo_date.setText(temp.getString("inoc_date"));
					holder.jobinfo_yimiao.setText(temp.getString("vaccine_name"));
					// getString turns a JSON null into the text "null", which is shown as an empty
					// remark.
					holder.jobinfo_bz.setText(
							temp.getString("remark") != null && !"null".equals(temp.getString("remark")) ? temp.getString("remark"):"");
					// Hidden on every bind so a recycled view does not carry another row's icon; a
					// row click shows it again.
					holder.editbz.setVisibility(View.GONE);
					holder.editbz.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(JobinfoActivity.this,RemarkActivity.class);
							startActivityForResult(intent,REQUEST_CODE);
						}
					});
					String mxuuid = temp.getString("uuid");
					String flag = temp.getString("status");
					// Status "2" gets the finished style with a coin icon after the vaccine name.
					// Status "1" whose uuid equals next_vaccine_uuid is the current row, and any
					// other "1" is upcoming.
					if ("2".equals(flag)) {
						holder.jobinfo_xh.setBackgroundResource(R.drawable.tvfinishshape);
						ColorStateList csl = getResources().getColorStateList(
								R.color.jobinfo_finish);
						holder.jobinfo_yimiao.setTextColor(csl);
						Drawable drawable = getResources().getDrawable(
										R.mipmap.coin32_20);
						// setCompoundDrawables draws with the drawable's own bounds, so they are
						// set to its minimum size first.
						drawable.setBounds(0, 0,
								drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						holder.jobinfo_yimiao.setCompoundDrawables(null, null,
								drawable, null);
						holder.jobinfo_yimiao.setCompoundDrawablePadding(30);
					} else if ("1".equals(flag)
							&& mxuuid.equals(AppParams.next_vaccine_uuid)) {
						// Position and date of the current sub-task are recorded as its row is
						// drawn.
						currJobinfo = position;
						vaccineDate = temp.getString("inoc_date");
						holder.jobinfo_xh
								.setBackgroundResource(R.drawable.tvthisshape);
						ColorStateList csl = getResources().getColorStateList(
								R.color.jobinfo_this);
						holder.jobinfo_yimiao.setTextColor(csl);
						// Clears a coin icon that a recycled finished row may still carry.
						holder.jobinfo_yimiao.setCompoundDrawables(null, null, null, null);
					} else if ("1".equals(flag)) {
						holder.jobinfo_xh
								.setBackgroundResource(R.drawable.tvnextshape);
						ColorStateList csl = getResources().getColorStateList(
								R.color.jobinfo_next);
						holder.jobinfo_yimiao.setTextColor(csl);
						holder.jobinfo_yimiao.setCompoundDrawables(null, null, null, null);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			public TextView jobinfo_xh;
			public TextView jobinfo_date;
			public TextView jobinfo_yimiao;
			public TextView jobinfo_bz;
			public LinearLayout yminfoLayout;
			public ImageView editbz;
		}
	}

	private void initData() {
		// Fetches the task and its sub-tasks. It is called on create, after a remark returns with
		// result 1, and after a commit answered "ok".
		new Http(this).url_simple("phone/antitask/" + uuid, params)
				.addDefaultHeader().get().execute(new HttpCallBack() {
			@Override
			public void onError(int code) {
			}

			@Override
			public void onResponse(String result) {
			}

			@Override
			public void onResponse(JSONObject jsonObject)
					throws JSONException {
				JSONObject infoObj = jsonObject.getJSONObject("info");
				groupTextView.setText(infoObj.getString("group_name"));
				titleTextView.setText(infoObj.getString("title"));
				usernameTextView.setText("畜主:" + infoObj.getString("customer_name"));
				addressTextView.setText("地址:"
						+ infoObj.getString("customer_address"));
				phoneTextView.setText("电话:"
						+ infoObj.getString("customer_phone"));
				animalxzTextView.setText(infoObj
						.getString("breed_name"));
				// A JSON null variety arrives as the text "null" and is shown as empty after the
				// label.
				animalpzTextView.setText("品种:" + (infoObj.getString("variety_name") != null &&
						!"null".equals(infoObj.getString("variety_name")) ? infoObj.getString("variety_name"):""));
				animalcountTextView.setText(infoObj.getString("count"));
				animalageTextView.setText("年龄:" + infoObj.getString("age"));
				animalsexTextView.setText("性别:" + infoObj.getString("sex"));
				status = infoObj.getInt("status");
				// This uuid drives both the current-row highlight in getView and the commit URL in
				// doCommitDate.
				AppParams.next_vaccine_uuid = infoObj.getString("next_task_uuid");
				dataList = jsonObject.getJSONArray("tasks");
				// Notify before scrolling so the list already knows the new row count.
				mSchedule.notifyDataSetChanged();
				// There is no break, so if several rows share the uuid the list ends on the last
				// one.
				for (int i = 0; i < dataList.length(); i++) {
					if (AppParams.next_vaccine_uuid.equals(dataList.getJSONObject(i).getString("uuid"))) {
						jobinfoListView.setSelection(i);
					}
				}
			}
		});
	}

	/**
	 * 提交时间
	 */
	private void doCommitDate() {
		// A finished task stops here. With no date chosen, the picker opens, and its Select button
		// calls this method again. Otherwise the user is asked to confirm the chosen date.
		if (status == 2) {
			Toast.makeText(this, "该任务已完成!", Toast.LENGTH_SHORT).show();
		} else if ("".equals(commitDate)) {
			Toast.makeText(this, "请选择时间!", Toast.LENGTH_SHORT).show();
			openDateDialog();
		} else {
			alertDialog = new AlertDialog.Builder(JobinfoActivity.this)
					.setTitle("您选择的时间为" + commitDate + ",是否确认完成任务")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							// Completes the sub-task named by next_vaccine_uuid, sending the
							// chosen date as inoc_date in a PUT.
							new Http(JobinfoActivity.this).url_simple(
									"phone/completesubtask/"
											+ AppParams.next_vaccine_uuid, params)
									.addDefaultHeader()
									.addStringParam("inoc_date", commitDate)
									.put().execute(new HttpCallBack() {
								@Override
								public void onError(int code) {
								}

								@Override
								public void onResponse(String result) {
									// Only the exact body "ok" counts as success.
									if (result.equals("ok")) {
										Toast.makeText(JobinfoActivity.this,
												"提交成功!",
												Toast.LENGTH_SHORT).show();
										// The next task gets its own date from the picker.
										commitDate = "";
										initData();
									} else {
										Toast.makeText(JobinfoActivity.this,
												"提交失败!",
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onResponse(JSONObject jsonObject)
										throws JSONException {
									Log.v("result", jsonObject.toString());
								}
							});
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling drops the chosen date, so the next press opens the picker
							// again.
							commitDate = "";
						}
					}).show();
		}
	}

	private void openDateDialog() {
		if ("".equals(currdate)) {
			currdate = getCurrdate();
		}
		// The picker starts with currdate already selected, so pressing Select without touching it
		// commits that date.
		selectDate = currdate;
		LinearLayout dateLinearLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.comm_date, null);
		DatePicker datePicker = (DatePicker) dateLinearLayout
				.findViewById(R.id.datepicker);
		// The text month is 1-based and DatePicker takes a 0-based month, so the value 03 becomes
		// 2.
		String[] date = currdate.split("-");
		datePicker.init(Integer.valueOf(date[0]),
				Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]),
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
											  int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						// Calendar.set also takes a 0-based month, so monthOfYear passes through
						// unchanged.
						calendar.set(year, monthOfYear, dayOfMonth);

						selectDate = dateFormat.format(calendar.getTime());

					}
				});
		alertDialog = new AlertDialog.Builder(JobinfoActivity.this)
				.setTitle(R.string.jobinfo_btn_time).setView(dateLinearLayout)
				.setPositiveButton("选择", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						// Stores the picked date and re-enters doCommitDate. That now reaches the
						// confirm dialog unless the task is finished.
						commitDate = selectDate;
						doCommitDate();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						commitDate = "";
					}
				}).show();
	}

	private String getCurrdate() {
		// Today's date in the device's default time zone, formatted yyyy-MM-dd.
		Calendar calendar = Calendar.getInstance();
		return dateFormat.format(calendar.getTime());
	}
}
