/*
 * Shows one exam question on a pager page and grades the reader's pick. onCreateView fetches the
 * question JSON once through QuestionUtils and keeps it in list and map. getView builds the page
 * from that map: title, kind label, up to four options and an optional still or GIF image. Taps
 * reach onClick, which records picks in the map's user_select array and calls showResult to mark
 * options, show the key and explanation, and report the result. Requests and results go to the
 * host QuestionActivity's handler as messages 103, 104, 200 and 2000, so the host must be that
 * activity.
 */
package com.fensatec.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.kemusi.QuestionActivity;
import com.fensatec.utils.FileLoaderUtils;
import com.fensatec.utils.QuestionUtils;
import com.fensatec.utils.SettingManager;
import com.fensatec.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one question, cached in list, so a rebuilt view reuses the same map along
 * with any picks already stored in it.
 */
public class ViewPagerFragment extends Fragment implements View.OnClickListener
{
	// Store instance variables
	private View qview = null;
	/**
	 * Picks to restore, set through setUserSelect before the view is built; onCreateView copies
	 * them only when sub_type is 1.
	 */
	private JSONArray user_se = null;
	private Activity activity = null;
	/**
	 * Question source: 1 loads through c1GetQues, 2 through c4GetQues, and any other value loads
	 * nothing.
	 */
	private int type = 0;
	/**
	 * Question id; it is the title number unless sub_type is 4, 6, 7 or 8, and it is sent to the
	 * host with message 104.
	 */
	private int qid  = 0;
	/**
	 * Position in the pager, returned by getIdx; those sub_types show it as idx+1.
	 */
	private int idx = 0;
	private int sub_type = 0;
	private View view = null;
	/**
	 * The question object at list index 0; onClick and showResult read and write its user_select
	 * and has_ans keys.
	 */
	private JSONObject map = null;
	/**
	 * True while a fresh graded result is on screen; onClick then ignores option and submit taps.
	 */
	private boolean hasSelect = false;
	
	public ViewPagerFragment(){
		super();
	}
	
	/**
	 * Only this constructor sets activity, which image loading, onResume, onClick and showResult
	 * all depend on.
	 */
	public ViewPagerFragment(Activity act,int ty, int sty,int id,int ix){
		this.activity = act;
		this.type = ty;
		this.sub_type = sty;
		this.qid = id;
		this.idx =ix;
	}
	
	public int getIdx(){
		return this.idx;
	}
	
	public void setUserSelect(JSONArray se){
		this.user_se = se;
	}
	
	/**
	 * Recolours the ques_ctx_bg area light or dark; it does nothing unless both view and activity
	 * are non-null, and any error is printed and swallowed.
	 */
	public void updateBg(boolean light){
		try
		{
			if(this.view!=null && this.activity!=null)
			{
				if(light)
					view.findViewById(R.id.ques_ctx_bg).setBackgroundColor(this.activity.getResources().getColor(R.color.quesctx_color_light));
				else
					view.findViewById(R.id.ques_ctx_bg).setBackgroundColor(this.activity.getResources().getColor(R.color.quesctx_color_dark));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reports whether list[0] holds a non-empty user_select array; an empty list, a missing key or
	 * any exception gives false.
	 */
	private boolean hasSelect(){
		boolean ret = false;
		try
		{
			if(this.list.length()!=0)
			{
				JSONObject obj = this.list.getJSONObject(0);
				if(obj.has("user_select"))
				{
					JSONArray sa = obj.getJSONArray("user_select");
					if(sa.length()!=0) 
						ret = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Holds at most one question object, built on the first onCreateView call and kept across
	 * later ones.
	 */
	private JSONArray list = null;
	private ArrayList<JSONObject> comment_list = new ArrayList<JSONObject>();
	private AdapterListQuestion adapter = null;
	/**
	 * list is built only while null, so a later call after the view is destroyed keeps the picks
	 * already stored in map.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		if (list==null){
			list = new JSONArray();
			JSONObject obj = null;
			if(type==1)
				obj = QuestionUtils.c1GetQues(this.activity, this.qid);
			else if(type==2)
				obj = QuestionUtils.c4GetQues(this.activity, this.qid);
			
			if(obj!=null)
			{
				try
				{
					// Restoring a past pick also sets has_ans, so getView keeps the pick and
					// showResult does not report it again.
					if(this.sub_type==1 && this.user_se!=null)
					{	
						obj.put("user_select", this.user_se);
						obj.put("has_ans", true); 						
					}
					
					list.put(0,obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		try
		{
			// If no question was loaded, list is empty and this throws, leaving map null;
			// getView's own catch then stops the build early.
			map = list.getJSONObject(0);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		return getView(inflater);
	}

	/**
	 * Each time the page resumes with a non-empty pick stored, the host gets message 104 with the
	 * question id.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(this.hasSelect())
		{
			Message msg = new Message();
			msg.what = 104;
			msg.arg1 = this.qid;
			((QuestionActivity) activity).handler.sendMessage(msg);
		}
	}
	
	/**
	 * Does nothing while adapter is null.
	 */
	public void showNow(){
		if(adapter!=null)
			adapter.showNow();
	}
	
	/**
	 * 更新字体大小
	 */
	public void updateFontSize(){
	    // Reads font_size (default 0) and applies it only when positive: the title and option
	    // texts use it as is, the submit button four less, and the key and explanation texts two
	    // less; with 18 the submit is 14 and right_ans is 16.
	    int size = SettingManager.instance().getInt("font_size",0);
		if(this.qview!=null&&size>0)
		{
			if((TextView) qview.findViewById(R.id.question)!=null)
				((TextView) qview.findViewById(R.id.question)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			if((TextView) qview.findViewById(R.id.select_1).findViewById(R.id.ans)!=null)
				((TextView) qview.findViewById(R.id.select_1).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			if((TextView) qview.findViewById(R.id.select_1).findViewById(R.id.ans)!=null)
				((TextView) qview.findViewById(R.id.select_2).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		    if((TextView) qview.findViewById(R.id.select_1).findViewById(R.id.ans)!=null)
				((TextView) qview.findViewById(R.id.select_3).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		    if((TextView) qview.findViewById(R.id.select_1).findViewById(R.id.ans)!=null)
				((TextView) qview.findViewById(R.id.select_4).findViewById(R.id.ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
			if((TextView) qview.findViewById(R.id.submit)!=null)
				((TextView) qview.findViewById(R.id.submit)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size-4);
			if((TextView) qview.findViewById(R.id.anit)!=null)
				((TextView) qview.findViewById(R.id.anit)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size-2);
			if((TextView) qview.findViewById(R.id.ani)!=null)
				((TextView) qview.findViewById(R.id.ani)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size-2);
			if((TextView) qview.findViewById(R.id.right_ans)!=null)
				((TextView) qview.findViewById(R.id.right_ans)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size-2);
		}
	    
	}
	
	/**
	 * Fills a fresh item_question layout from map; all steps run in one try, so the first missing
	 * key stops the rest, but the layout is still returned with the font size applied.
	 */
	private View getView(LayoutInflater inflater)
	{
		View layout = inflater.inflate(R.layout.item_question, null);
		layout.setTag(this.qid);
		try
		{
			JSONArray jar = null;
			boolean has_select = false;
			// Ticks that were never submitted are dropped, as the rebuilt options start unticked;
			// only an answer already reported (has_ans) shows again.
			if(!map.has("has_ans"))
				map.remove("user_select");
			// has_select is true only for a pick kept by the step above, that is, an answer
			// already reported.
			if(map.has("user_select"))
			{
				JSONArray se = map.getJSONArray("user_select");
				if(se.length()>0) has_select = true;
			}
			qview = layout;
			
			// These sub_types number questions by position (idx 0 shows 1); the rest use their
			// qid.
			if(sub_type==4 || sub_type==6 || sub_type==7 || sub_type==8)
			{
				((TextView) layout.findViewById(R.id.question)).setText(this.idx+1+"、"+map.getString("title"));
			}
			else
			{
				((TextView) layout.findViewById(R.id.question)).setText(this.qid+"、"+map.getString("title"));
			}
			layout.findViewById(R.id.question).setTag(this.idx);
			jar = map.getJSONArray("ans");
			map.getJSONArray("ret");
			int qtype = map.getInt("type");
			TextView submit = (TextView) layout.findViewById(R.id.submit);
			// Types 0 and 1 are answered with a single tap, so their submit row is hidden; other
			// types are multi-choice and show the submit row only until an answer is stored.
			if(qtype==0)
			{
				((TextView) layout.findViewById(R.id.ques_type)).setText("判\n断");
				((View)submit.getParent()).setVisibility(View.GONE);
				submit.setOnClickListener(null);
			}
			else if(qtype==1)
			{
				((TextView) layout.findViewById(R.id.ques_type)).setText("单\n选");
				((View)submit.getParent()).setVisibility(View.GONE);
				submit.setOnClickListener(null);
			}
			else
			{   
				((TextView) layout.findViewById(R.id.ques_type)).setText("多\n选");
				if(!has_select)
				{
					((View)submit.getParent()).setVisibility(View.VISIBLE);
					submit.setOnClickListener(this);
				}
				else
				{
					((View)submit.getParent()).setVisibility(View.GONE);
					submit.setOnClickListener(null);
				}
			}
			
			// Index 3 and above all map to select_4, so with more than four answers the last one
			// overwrites that slot.
			for(int i=0;i<jar.length();i++)
			{
				View view = null;
				if(i==0) view = layout.findViewById(R.id.select_1);
				else if(i==1) view = layout.findViewById(R.id.select_2);
				else if(i==2) view = layout.findViewById(R.id.select_3);
				else view  = layout.findViewById(R.id.select_4);
					
				((TextView) view.findViewById(R.id.ans)).setText(jar.getString(i));
				view.setVisibility(View.VISIBLE);
				// Each option carries its index and a tick state (0 off, 1 on) for onClick; when
				// an answer is already stored, no listener is attached and the options stay inert.
				QuesHolder qh = new QuesHolder();
				qh.select=i;
				qh.state = 0;
				view.setTag(qh);
				if(!has_select)
					view.setOnClickListener(this);
			}
			
			// Hides the slots past the answer count; with two answers, select_3 and select_4 are
			// hidden.
			for(int i=jar.length();i<4;i++)
			{
				View view = null;
				if(i==0) view = layout.findViewById(R.id.select_1);
				else if(i==1) view = layout.findViewById(R.id.select_2);
				else if(i==2) view = layout.findViewById(R.id.select_3);
				else view  = layout.findViewById(R.id.select_4);
				view.setVisibility(View.GONE);
			}
			
			String img = map.getString("image");
			ImageView imgv = (ImageView)layout.findViewById(R.id.q_image);
			final WebView wv = (WebView)layout.findViewById(R.id.q_wv);
			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// GIFs play in the WebView and other images decode into the ImageView; an empty image
			// name hides the image's container.
			if(!StringUtils.isEmpty(img))
			{			
				if(img.endsWith(".gif") || img.endsWith(".GIF")){
					if(!img.startsWith("http")){
					    final String imgg = img;
						// The client is set before gif.html loads, so once the page finishes, its
						// setImage function gets the asset path prefixed with a dot, e.g.
						// /img/a.gif becomes ./img/a.gif.
						wv.setWebViewClient(new WebViewClient(){
							@Override
							public void onPageFinished(WebView view,String url)
							{
								super.onPageFinished(view, url);
								 wv.loadUrl("javascript:setImage(\""+"."+imgg+"\")");
							}
						});
						wv.loadUrl("file:///android_asset/gif.html");
					}
					else
					{
						// Remote GIFs are fetched first, and gif.html is loaded only on success;
						// the loading and error callbacks do nothing, so on failure the WebView
						// stays empty.
						FileLoaderUtils.get(img, new FileLoaderUtils.OnFileLoadListener(){
								@Override
								public void OnSuccess(final String path,final boolean isCache)
								{
									wv.setWebViewClient(new WebViewClient(){
										@Override
										public void onPageFinished(WebView view,String url)
										{
											super.onPageFinished(view, url);
											wv.loadUrl("javascript:setImage(\""+path+"\")");
										}
									});
									wv.loadUrl("file:///android_asset/gif.html");
								}
		
								@Override
								public void OnLoading()
								{
		
								}
		
								@Override
								public void OnError(String msg)
								{
		
								}
							}, false, "");
					}
					imgv.setVisibility(View.GONE);
					wv.setVisibility(View.VISIBLE);
				}
				else
				{
					// Asset paths are opened relative to the assets root, so a leading slash is
					// dropped.
					if(img.substring(0,1).equals("/"))
						img = img.substring(1);
					Bitmap bitmap = null;
					AssetManager am = this.activity.getAssets();
					
					try
					{
						// If the asset cannot be opened, bitmap stays null and the ImageView is
						// cleared.
						InputStream is = am.open(img);
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}		
					imgv.setImageBitmap(bitmap);
					imgv.setVisibility(View.VISIBLE);
					imgv.setTag("assets://"+img);
					wv.setVisibility(View.GONE);
				}
			}
			else
			{
				((View)imgv.getParent()).setVisibility(View.GONE);
			}
		
			((View)layout.findViewById(R.id.right_ans).getParent()).setVisibility(View.GONE);
			 
			((View)layout.findViewById(R.id.ani).getParent()).setVisibility(View.GONE);
			// The key and explanation panels start hidden; the showResult(false) call below
			// reopens them only for a stored pick and also resets hasSelect.
			layout.findViewById(R.id.comment).setOnClickListener(this);
			
			showResult(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		updateFontSize();
		
		return layout;
	}

	@Override
	public void onClick(View v)
	{	
		// showResult sets this flag, so once an answer is shown every click but the comment
		// button is ignored, until the view is rebuilt.
		if(this.hasSelect && v.getId() != R.id.comment)return;
		
		try
		{
			// Creates the pick array on first use so the first tap has somewhere to write.
			if(!map.has("user_select"))
				map.put("user_select", new JSONArray());
			JSONArray se = map.getJSONArray("user_select");
			//选项
			if(v.getTag() instanceof QuesHolder)
			{
				QuesHolder qh = (QuesHolder) v.getTag();
				// Type 2 is multi-choice, where taps toggle options until submit; other types
				// grade on the first tap.
				if( map.getInt("type")== 2)
				{
					if(qh.state==0)
					{
						qh.state = 1;
						se.put(qh.select);
						v.setBackgroundColor(this.activity.getResources().getColor(R.color.black_light));
					}
					else
					{
						qh.state = 0;
						// Unticking rebuilds the array without every entry equal to this index and
						// stores it back in map; [0,2,1] unticking 2 gives [0,1].
						JSONArray jar = new JSONArray();
						try{
							for(int i=0;i<se.length();i++){
								if(qh.select != se.getInt(i))
								{
									jar.put(se.get(i));
								}
							}
							
							se = jar;
							map.put("user_select", se);
							
							v.setBackgroundResource(R.drawable.select_no_select_bg);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Single and judge questions append the index and grade at once; hasSelect
					// then blocks further taps.
					se.put(qh.select);
					showResult(true);
				}
			}
			else
			{
				//多选题提交按钮
				if(v.getId()==R.id.submit)
				{
					// An empty pick shows a toast and leaves the submit row up for another try.
					if(se.length()==0){
						Toast.makeText(this.activity,"请选择答案",Toast.LENGTH_LONG).show();
					}
					else
					{
						((View)qview.findViewById(R.id.submit).getParent()).setVisibility(View.GONE);
						showResult(true);
					}
				}	
				
				//评论按钮
				else if(v.getId() == R.id.comment)
				{
					// Asks the host to open comments: what 103, with the source type in arg1 and
					// the question's JSON id in arg2.
					Message msg = new Message();
					msg.what = 103;
					msg.arg1 = this.type;
					msg.arg2 = map.getInt("id");
					((QuestionActivity) activity).handler.sendMessage(msg);
				}
				
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Grades map's stored pick against its ret array and fills the result views; select is true
	 * for a fresh answer and false on rebuild, and only a fresh answer is reported to the host.
	 */
	private void showResult(boolean select){
		
		// Set first, so the tap guard in onClick takes effect even if grading fails below.
		this.hasSelect = select;

		try
		{
			if(!map.has("user_select"))
				map.put("user_select", new JSONArray());
			
			JSONArray se = map.getJSONArray("user_select");
			int qid = map.getInt("id");
			// With no pick, nothing is marked, and an unanswered page stays open for taps.
			if(se.length()!=0)
			{
				JSONArray ans = map.getJSONArray("ret");
				boolean right = true;
				String ans_str = "";
				String ans_user = "";
				// Marks each correct option with the right icon and builds the key as green
				// letters joined by 、, so ret [0,2] gives A、C; an index outside 0 to 3 marks
				// nothing and adds only a separator.
				for(int i=0;i<ans.length();i++)
				{
					try
					{
						int k = ans.getInt(i);
						View v = null;
						
						if(ans_str.length()>0) ans_str+="、";
						
						if(k==0) {v = qview.findViewById(R.id.select_1).findViewById(R.id.tab);ans_str+="<font color='#45b97c'>A</font>";}
						else if(k==1) {v = qview.findViewById(R.id.select_2).findViewById(R.id.tab);ans_str+="<font color='#45b97c'>B</font>";}
						else if(k==2) {v = qview.findViewById(R.id.select_3).findViewById(R.id.tab);ans_str+="<font color='#45b97c'>C</font>";}
						else if(k==3) {v = qview.findViewById(R.id.select_4).findViewById(R.id.tab);ans_str+="<font color='#45b97c'>D</font>";}
						
						if(v!=null)
							((ImageView)v).setImageResource(R.drawable.right);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				try
				{
					// Each pick not in ret gets the wrong icon and clears right; every pick is
					// then added to the reader's line, green if its letter is in the key and red
					// otherwise, so picks [0,1] against ret [0,2] mark B wrong and show A green, B
					// red.
					for(int i=0;i<se.length();i++)
					{
						boolean b = false;
						
						for(int j=0;j<ans.length();j++)
						{
							if(se.getInt(i)==ans.getInt(j))
								b = true;
						}
						
						int k;
						if(!b)
						{
							k = se.getInt(i);
							View v = null;
							if(k==0) v = qview.findViewById(R.id.select_1).findViewById(R.id.tab);
							else if(k==1) v = qview.findViewById(R.id.select_2).findViewById(R.id.tab);
							else if(k==2) v = qview.findViewById(R.id.select_3).findViewById(R.id.tab);
							else if(k==3) v = qview.findViewById(R.id.select_4).findViewById(R.id.tab);
							
							if(v!=null)
								((ImageView)v).setImageResource(R.drawable.wrong);
							
							right = false;
						}
						
						k = se.getInt(i);
						
						if(ans_user.length()>0) ans_user+="、";
						
						if(k==0){if(ans_str.indexOf("A")!=-1)ans_user+="<font color='#45b97c'>A</font>";else ans_user+="<font color='#d93a49'>A</font>";}
						else if(k==1){if(ans_str.indexOf("B")!=-1)ans_user+="<font color='#45b97c'>B</font>";else ans_user+="<font color='#d93a49'>B</font>";}
						else if(k==2){if(ans_str.indexOf("C")!=-1)ans_user+="<font color='#45b97c'>C</font>";else ans_user+="<font color='#d93a49'>C</font>";}
						else if(k==3){if(ans_str.indexOf("D")!=-1)ans_user+="<font color='#45b97c'>D</font>";else ans_user+="<font color='#d93a49'>D</font>";}
						
					}
					
					// A partial pick also fails: [0] against ret [0,2] has no wrong option but
					// differs in length.
					if(se.length()!=ans.length())
						right = false;
				}
				catch (Exception e)
				{
					// A failure while comparing leaves the icons drawn but skips the panels and
					// the report.
					e.printStackTrace();
					return;
				}
				
				((View)qview.findViewById(R.id.right_ans).getParent()).setVisibility(View.VISIBLE);
				((TextView)qview.findViewById(R.id.right_ans)).setText(Html.fromHtml("<p>正确答案："+ans_str+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+"您的选择："+ans_user+"</p>"));
				// The explanation panel opens whenever its text is non-empty; sani is offered only
				// on a fresh answer or for an id already in QuestionActivity.lock, and only if
				// checkAniNum(false) allows it, after which the id is added to lock.
				if(!map.getString("ani").equals(""))
				{
					((View)qview.findViewById(R.id.ani).getParent()).setVisibility(View.VISIBLE);
					
					//如果已经回顾查看答案 或者答过题
					if(select || QuestionActivity.lock.has(map.getInt("id")+""))
					{
						 if(((QuestionActivity)activity).checkAniNum(false))
						 {
							 QuestionActivity.lock.put(map.getInt("id")+"", true);
							 ((View)qview.findViewById(R.id.sani).getParent()).setVisibility(View.VISIBLE);
							 qview.findViewById(R.id.sani).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v)
								{
									Message msg = new Message();
									msg.what = 2000;
									((QuestionActivity)activity).handler.sendMessage(msg);
								}						 
							 });
						 }
					}
				}
				
				((TextView) qview.findViewById(R.id.ani)).setText(map.getString("ani"));
				
				// has_ans is set before sending, so each map is reported with message 200 at most
				// once, carrying 1 or 0 for right, the question id and the pick array.
				if(!map.has("has_ans") && select)
				{
					map.put("has_ans", true);
					Message msg = new Message();
					msg.what = 200;
					msg.arg1 = right?1:0;
					msg.arg2 = qid;
					msg.obj  = se;
					((QuestionActivity) activity).handler.sendMessage(msg);
					
					{
						if (SettingManager.instance().getBoolean("qys", false) && !right)
						{
							if (!SettingManager.instance().getBoolean("qysa", false))
							{
								this.activity.getWindowManager().getDefaultDisplay().getWidth();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public class QuesHolder{
		int select;
		int state;
	}

}
