/*
 * Renders one quiz question as the first list row, stores the options the user taps in the
 * question's JSON, and grades them. The question is the first object of the data array, held in
 * map. getView builds its row: the question type, up to four option rows, an image or GIF, and
 * click wiring back to onClick. onClick adds or removes option indexes in map's user_select array
 * and calls showResult. showResult marks correct options and wrong picks on the row saved in qview
 * and, on the first graded answer, posts a result message to QuestionActivity's handler. Answer
 * state lives in map, not in views, so it survives rebuilt rows.
 */
package com.fensatec.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.carkemusi.R;
import com.fensatec.kemusi.QuestionActivity;
import com.fensatec.utils.FileLoaderUtils;
import com.fensatec.utils.SettingManager;
import com.fensatec.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterListQuestion extends BaseAdapter implements View.OnClickListener {

    /**
     * This field is static, so all instances share it; each constructor call with a non-null
     * activity replaces it.
     */
    private static LayoutInflater inflater;
    private Activity activity;
    private JSONArray data;
    /**
     * Holds data's first object, the question itself. Its user_select and has_ans keys are written
     * by this class.
     */
    private JSONObject map;
    /**
     * Only its size is used here, through getCount.
     */
    private ArrayList<JSONObject> comment;
    /**
     * qid is the number shown before the title and the tag on the question row. type is passed
     * back in comment messages. When sub_type is 4, 6, 7 or 8, the shown number is idx + 1 instead
     * of qid.
     */
    private int qid, type, sub_type, idx;
    /**
     * This is the row last built for position 0. onClick and showResult find the option, answer
     * and explanation views through it, so getView must run before either of them.
     */
    private View qview;

    /**
     * If data is empty, getJSONObject(0) throws; the trace is printed and map stays null.
     */
    public AdapterListQuestion(Activity act, JSONArray data, ArrayList<JSONObject> comment, int qid, int type, int
            sub_type, int idx) {

        this.activity = act;
        this.data = data;
        this.comment = comment;
        try {
            this.map = data.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.qid = qid;
        this.type = type;
        this.sub_type = sub_type;
        this.idx = idx;

        // With a null activity, the static inflater keeps whatever an earlier instance set.
        if (act != null) {
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Only the reference is swapped; getCount reports the new size on its next call.
     */
    public void setCommentList(ArrayList<JSONObject> list) {
        comment = list;
    }

    @Override
    public int getCount() {

        // Counts the question rows plus one row per comment; for example, one question and three
        // comments give 4.
        return data.length() + comment.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a data object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void showNow() {
    }


    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (position == 0) {
            // A recycled view is reused only when its tag equals this qid, so a row built for
            // another question is inflated again.
            if (convertView != null && (Integer) convertView.getTag() == qid) {
                return convertView;
            }
            view = inflater.inflate(R.layout.item_question, null);
            // QuestionActivity.light chooses between the light and dark background colours.
            if (QuestionActivity.light) {
                view.setBackgroundColor(activity.getResources().getColor(R.color.quesctx_color_light));
            } else {
                view.setBackgroundColor(activity.getResources().getColor(R.color.quesctx_color_dark));
            }
        }
        convertView = view;
        // The qid tag lets the reuse check above recognise this row on later calls.
        convertView.setTag(qid);

        if (position == 0) {

            try {
                // has_select becomes true once user_select holds any index. When true, the submit
                // row is hidden and option rows get no click listeners.
                boolean has_select = false;

                if (map.has("user_select")) {

                    JSONArray se = map.getJSONArray("user_select");

                    if (se.length() > 0) {
                        has_select =true;
                    }
                }

                // Saves the row so later clicks and showResult act on the views built here.
                qview = convertView;

                // For these sub_types the number shown is idx + 1; for example, idx 0 shows 1、
                // before the title.
                if (sub_type == 4 || sub_type == 6|| sub_type == 7|| sub_type == 8) {
                    ((TextView) convertView.findViewById(R.id.question)).setText((idx + 1) + "、" + map.getString
                            ("title"));
                } else {
                    ((TextView) convertView.findViewById(R.id.question)).setText(qid + "、" + map.getString("title"));
                }


                JSONArray jar = map.getJSONArray("ans");
                JSONArray ret = map.getJSONArray("ret");

                // Type 0 (true/false) and type 1 (single choice) are graded on the first tap, so
                // the submit row is hidden. Any other value is multiple choice, which shows submit
                // until a selection exists.
                int qtype = map.getInt("type");
                View submit = convertView.findViewById(R.id.submit);
                if (qtype == 0) {
                    ((TextView) convertView.findViewById(R.id.ques_type)).setText("判\n断");
                    ((View) submit.getParent()).setVisibility(View.GONE);
                    submit.setOnClickListener(null);
                } else if (qtype == 1) {
                    ((TextView) convertView.findViewById(R.id.ques_type)).setText("单\n选");
                    ((View) submit.getParent()).setVisibility(View.GONE);
                    submit.setOnClickListener(null);
                } else {
                    ((TextView) convertView.findViewById(R.id.ques_type)).setText("多\n选");
                    if (!has_select) {
                        ((View) submit.getParent()).setVisibility(View.VISIBLE);

                        submit.setOnClickListener(this);
                    } else {
                        ((View) submit.getParent()).setVisibility(View.GONE);

                        submit.setOnClickListener(null);
                    }
                }
                {
                    // Fills the option rows in order. Indexes 3 and above all use select_4, so at
                    // most four options can be shown.
                    for (int i = 0; i < jar.length(); i++) {
                        View ansview;

                        if (i == 0) {
                            ansview = convertView.findViewById(R.id.select_1);
                        } else if (i == 1) {
                            ansview = convertView.findViewById(R.id.select_2);
                        } else if (i == 2) {
                            ansview = convertView.findViewById(R.id.select_3);
                        } else {
                            ansview = convertView.findViewById(R.id.select_4);
                        }

                        ((TextView) ansview.findViewById(R.id.ans)).setText(jar.getString(i));
                        ansview.setVisibility(View.VISIBLE);
                        // Each option row carries a QuesHolder with its index and state 0, which
                        // onClick reads and toggles. A rebuilt row starts again at state 0.
                        QuesHolder qh = new QuesHolder();
                        qh.select = i;
                        qh.state = 0;
                        ansview.setTag(qh);

                        // Listeners are attached only while nothing is selected, so a newly built
                        // row of an answered question ignores taps.
                        if (!has_select) {
                            ansview.setOnClickListener(this);
                        }
                    }

                    // hide the option rows that have no answer
                    for (int i = jar.length(); i < 4; i++) {
                        View ansview;

                        if (i == 0) {
                            ansview = convertView.findViewById(R.id.select_1);
                        } else if (i == 1) {
                            ansview = convertView.findViewById(R.id.select_2);
                        } else if (i == 2) {
                            ansview = convertView.findViewById(R.id.select_3);
                        } else {
                            ansview = convertView.findViewById(R.id.select_4);
                        }

                        ansview.setVisibility(View.GONE);
                    }
                }

                String img = map.getString("image");
                ImageView imgv = (ImageView) convertView.findViewById(R.id.q_image);

                final WebView wv = (WebView) convertView.findViewById(R.id.q_wv);

                WebSettings webSettings = wv.getSettings();
                // JavaScript must be on because the GIF page is driven through javascript: URLs
                // below.
                webSettings.setJavaScriptEnabled(true);

                if (StringUtils.isEmpty(img)) {
                    ((View) imgv.getParent()).setVisibility(View.GONE);
                } else {
                    // GIFs are shown in the WebView through the bundled gif.html page; other
                    // images are decoded from assets into the ImageView.
                    if (img.endsWith(".gif") || img.endsWith(".GIF")) {
                        // A local GIF path gets a "." prefix so it resolves relative to the asset
                        // page; for example, /img/a.gif becomes ./img/a.gif.
                        if (!img.startsWith("http")) {
                            final String imgg = img;
                            // setImage is called only after the page finishes loading, so the
                            // page's script exists when the call runs.
                            wv.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    wv.loadUrl("javascript:setImage(\"." + imgg + "\")");
                                }
                            });
                            wv.loadUrl("file:///android_asset/gif.html");
                        } else {
                            // A remote GIF is fetched through FileLoaderUtils, and the page is
                            // loaded with the returned path on success. The loading and error
                            // callbacks are empty, so a failed download loads nothing into the
                            // WebView.
                            FileLoaderUtils.get(img, new FileLoaderUtils.OnFileLoadListener() {
                                @Override
                                public void OnLoading() {

                                }

                                @Override
                                public void OnSuccess(final String path, boolean cached) {
                                    wv.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public void onPageFinished(WebView view, String url) {
                                            super.onPageFinished(view, url);
                                            wv.loadUrl("javascript:setImage(\"" + path + "\")");
                                        }
                                    });
                                    wv.loadUrl("file:///android_asset/gif.html");
                                }

                                @Override
                                public void OnError(String error) {

                                }
                            }, false, "");
                        }
                        // The WebView is made visible at once, before any remote download
                        // completes.
                        imgv.setVisibility(View.GONE);
                        wv.setVisibility(View.VISIBLE);
                    } else {
                        // Strips one leading slash because AssetManager.open takes paths relative
                        // to the assets root; for example, /a.png becomes a.png.
                        if (img.substring(0, 1).equals("/")) {
                            img = img.substring(1);
                        }

                        Bitmap bitmap = null;
                        AssetManager assets = this.activity.getAssets();
                        // A missing asset prints the trace and leaves bitmap null, so the
                        // ImageView is shown with no image.
                        try {
                            InputStream is = assets.open(img);
                            bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        imgv.setImageBitmap(bitmap);
                        imgv.setVisibility(View.VISIBLE);
                        imgv.setTag("assets://" + img);
                        wv.setVisibility(View.GONE);
                    }
                }

                {
                    ((View) convertView.findViewById(R.id.right_ans).getParent()).setVisibility(View.GONE);
                    ((View) convertView.findViewById(R.id.ani).getParent()).setVisibility(View.GONE);
                    // The answer and explanation rows start hidden; showResult reveals them once a
                    // selection exists.
                    convertView.findViewById(R.id.comment).setOnClickListener(this);
                }

                // Passing false redraws the marks for an earlier answer without sending the result
                // message again.
                showResult(false);
            } catch (Exception e) {
                // Any JSON or view lookup failure is only printed, and a partly filled row is
                // returned.
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Handles taps on option rows (tagged with QuesHolder), the submit button and the comment
     * button.
     */
    @Override
    public void onClick(View view) {
        try {

            // Creates user_select on first use, so the array fetched next is the one stored in
            // map.
            if (!map.has("user_select")) {
                map.put("user_select", new JSONArray());
            }
            JSONArray se = map.getJSONArray("user_select");

            if (view.getTag() instanceof QuesHolder) {
                QuesHolder qh = (QuesHolder) view.getTag();
                int qtype = map.getInt("type");
                // Multiple choice toggles each option. State 0 appends the index and darkens the
                // row. State 1 stores a rebuilt user_select without that index and restores the
                // background; for example, with [0, 2] selected, tapping option 0 again stores
                // [2].
                if (qtype == 2) {
                    if (qh.state == 0) {
                        qh.state = 1;
                        se.put(qh.select);
                        view.setBackgroundColor(activity.getResources().getColor(R.color.black_light));
                    } else {
                        qh.state = 0;

                        JSONArray jar = new JSONArray();
                        try {
                            for (int i = 0; i < se.length(); i++) {
                                if (qh.select != se.getInt(i)) {
                                    jar.put(se.get(i));
                                }
                            }
                            map.put("user_select", jar);
                            view.setBackgroundResource(R.drawable.select_no_select_bg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (se.length() == 0) {
                    // Single-choice and true/false questions are graded as soon as an option is
                    // tapped; later taps are ignored.
                    se.put(qh.select);
                    showResult(true);
                }
            } else {
                // Submit with an empty selection only shows a toast asking for an answer.
                // Otherwise it hides the submit row and grades with judge true.
                if (view.getId() == R.id.submit) {
                    if (se.length() == 0) {

                        Toast.makeText(this.activity, "请选择答案", Toast.LENGTH_LONG).show();
                    } else {
                        ((View) qview.findViewById(R.id.submit).getParent()).setVisibility(View.GONE);
                        showResult(true);
                    }
                } else if (view.getId() == R.id.comment) {
                    // Message 103 carries the adapter's type in arg1 and the question's JSON id in
                    // arg2.
                    Message msg = new Message();
                    msg.what = 103;
                    msg.arg1 = type;
                    msg.arg2 = map.getInt("id");
                    QuestionActivity.handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * select is the option index; state is 1 while a multiple-choice option is selected and 0
     * otherwise. It lives on the view's tag, so it resets whenever the row is rebuilt.
     */
    public class QuesHolder {
        int select;
        int state;
    }

    /**
     * Marks correct options with the right icon and picks outside ret with the wrong icon, then
     * shows the answer letters and the explanation. It does nothing while user_select is empty.
     * With judge true and no has_ans yet, it sets has_ans and posts message 200, so the result is
     * reported once per question.
     */
    private void showResult(boolean judge) {
        try {
            if (!map.has("user_select")) {
                map.put("user_select", new JSONArray());
            }
            JSONArray se = map.getJSONArray("user_select");

            // This local shadows the qid field; it is the question's JSON id and becomes arg2 of
            // message 200.
            int qid = map.getInt("id");
            if (se.length() == 0) {

            } else {
                JSONArray ret = map.getJSONArray("ret");
                boolean right = true;
                {

                    String ans_str = "";
                    // Builds the letter list from ret; for example, ret [0, 2] gives A、C. An index
                    // outside 0 to 3 adds no letter, but a separator is still added before it.
                    for (int i = 0; i < ret.length(); i++) {
                        try {
                            int k = ret.getInt(i);
                            View right1 = null;
                            if (ans_str.length() > 0) {
                                ans_str += "、";
                            }
                            if (k == 0) {
                                right1 = qview.findViewById(R.id.select_1).findViewById(R.id.tab);
                                ans_str += "A";
                            } else if (k == 1) {
                                right1 = qview.findViewById(R.id.select_2).findViewById(R.id.tab);
                                ans_str += "B";
                            } else if (k == 2) {
                                right1 = qview.findViewById(R.id.select_3).findViewById(R.id.tab);
                                ans_str += "C";
                            } else if (k == 3) {
                                right1 = qview.findViewById(R.id.select_4).findViewById(R.id.tab);
                                ans_str += "D";
                            }
                            if (right1 != null) {
                                ((ImageView) right1).setImageResource(R.drawable.right);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    try {
                        // A pick not found in ret gets the wrong icon and makes the answer wrong.
                        // The count check below also fails answers that miss a correct option; for
                        // example, ret [0, 2] with picks [0] is wrong.
                        for (int i = 0; i < se.length(); i++) {
                            boolean b = false;
                            for (int j = 0; j < ret.length(); j++) {
                                if (se.getInt(i) == ret.getInt(j)) {
                                    b = true;
                                }
                            }
                            if (!b) {
                                right = false;
                                int k = se.getInt(i);
                                View user1 = null;
                                if (k == 0) {
                                    user1 = qview.findViewById(R.id.select_1).findViewById(R.id.tab);
                                } else if (k == 1) {
                                    user1 = qview.findViewById(R.id.select_2).findViewById(R.id.tab);
                                } else if (k == 2) {
                                    user1 = qview.findViewById(R.id.select_3).findViewById(R.id.tab);
                                } else if (k == 3) {
                                    user1 = qview.findViewById(R.id.select_4).findViewById(R.id.tab);
                                }
                                if (user1 != null) {
                                    ((ImageView) user1).setImageResource(R.drawable.wrong);
                                }
                            }
                        }
                        if (se.length() != ret.length()) {
                            right = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while grading returns before the answer rows are shown.
                        return;
                    }

                    ((View) qview.findViewById(R.id.right_ans).getParent()).setVisibility(View.VISIBLE);

                    ((TextView) qview.findViewById(R.id.right_ans)).setText("正确答案：" + ans_str);

                    ((View) qview.findViewById(R.id.ani).getParent()).setVisibility(View.VISIBLE);
                    ((TextView) qview.findViewById(R.id.ani)).setText(map.getString("ani"));

                    // has_ans is stored in map, so later showResult calls from getView or taps
                    // never resend the result.
                    if (!(map.has("has_ans"))) {
                        if (judge) {
                            map.put("has_ans", true);
                            Message msg = new Message();
                            msg.what = 200;
                            // arg1 is 1 for right and 0 for wrong; obj is the user_select array
                            // itself.
                            msg.arg1 = right ? 1 : 0;
                            msg.arg2 = qid;
                            msg.obj = se;
                            QuestionActivity.handler.sendMessage(msg);
                            if (SettingManager.instance().getBoolean("qys", false) && !right) {
                                if (!SettingManager.instance().getBoolean("qysa", false)) {
                                    activity.getWindowManager().getDefaultDisplay().getWidth();
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
