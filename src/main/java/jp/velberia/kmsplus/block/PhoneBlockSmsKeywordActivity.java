/*
 * Shows the SMS blocking keywords in a list and lets the user add or remove them through
 * PhoneBlockKeywordManager. Keywords are read on a background thread and handed to a static
 * Handler as a message with what 1, whose payload carries the activity and the rows. showKeywords
 * then replaces the adapter's backing list. Each row is a map whose 'keyword' entry feeds the list
 * text. Add and delete update the manager first and change the local list only when it reports
 * success.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.velberia.kmsplus.BaseActivity;

public class PhoneBlockSmsKeywordActivity extends BaseActivity
{

 private SimpleAdapter adapter;

 //关键字集合
 private List<HashMap<String,Object>> keywords = new ArrayList<HashMap<String, Object>>();
 /**
  * Static, so it holds no activity reference of its own; the activity travels inside each
  * message's map. Messages with other what values are ignored.
  */
 private static final Handler handler = new Handler()
 {

  @Override
  public void handleMessage(Message msg)
  {
   HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
   int what = msg.what;
   switch (what)
   {
    case 1:
     PhoneBlockSmsKeywordActivity bsk = (PhoneBlockSmsKeywordActivity) map.get("activity");
     bsk.showKeywords((List<HashMap<String, Object>>) map.get("data"));
     break;

    default:
     break;
   }
   super.handleMessage(msg);
  }

 };

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  setTitleRes(R.string.phone_block_add_sms_keyword_title);
  inflateContent(R.layout.activity_phone_block_sms_keyword);
  super.onCreate(savedInstanceState);
  setupViews();
 }

 /**
  * The adapter is bound to the keywords field itself, so changes to that list show after
  * notifyDataSetChanged.
  */
 private void setupViews()
 {
  adapter = new KeywordAdapter(getBaseContext(), keywords, R.layout.layout_ltext_rimage, new String[] { "keyword" }, new int[] { R.id.layout_ltext_rimage_ltext });
  ListView lv = (ListView)findViewById(R.id.phone_block_sms_keyword_listview);
  lv.setAdapter(adapter);
  Button addBtn = (Button)findViewById(R.id.phone_block_sms_keyword_addbutton);
  addBtn.setOnClickListener(new View.OnClickListener(){

    @Override
    public void onClick(View v)
    {
     EditText et = (EditText)findViewById(R.id.phone_block_sms_keyword_edittext);
     // Input is trimmed before the checks, so whitespace-only text counts as empty and ' spam ' is
     // stored as 'spam'.
     String str=et.getText().toString().trim();
     if(TextUtils.isEmpty(str)){
      showToast(R.string.input_empty);
     }else{
      str = str.trim();
      if (PhoneBlockKeywordManager.getInstance(getBaseContext())
        .containsKeyword(str))
      {
       showToast(R.string.phone_block_add_sms_keyword_eixst);
      }
      else
      {
       if (PhoneBlockKeywordManager.getInstance(getBaseContext())
         .addKeyword(str))
       {
        showToast(getString(R.string.phone_block_add_sms_keyword_succeed)+str);
        HashMap<String, Object> map=new HashMap<String, Object>();
        map.put("keyword", str);
        // New keywords go to the top of the list, while loaded ones keep the iteration order of
        // the manager's set.
        keywords.add(0, map);
        adapter.notifyDataSetChanged();
        et.setText("");//清空输入框
       }else{
        showToast(R.string.phone_block_add_sms_keyword_failed);
       }
      }
     }
    }
  });
  loadKeywords();
 }

 /**
  * The thread builds a separate list and never touches the field; the handler applies it through
  * showKeywords. If the manager returns null, no message is sent and the list stays as it is.
  */
 private void loadKeywords()
 {
  new Thread(){

   @Override
   public void run()
   {
    List<HashMap<String, Object>> keywords = new ArrayList<HashMap<String, Object>>();
    Set<String> allKeywords = PhoneBlockKeywordManager.getInstance(getBaseContext()).getKeywords();
    if (null == allKeywords)
    {
     return;
    }
    HashMap<String, Object> map;
    for (String key : allKeywords)
    {
     map = new HashMap<String, Object>();
     map.put("keyword", key);
     keywords.add(map);
    }
    map = new HashMap<String, Object>();
    map.put("activity", PhoneBlockSmsKeywordActivity.this);
    map.put("data", keywords);
    handler.sendMessage(Message.obtain(handler, 1, map));
    super.run();
   }
  }.start();
 }

 /**
  * Replaces the whole contents rather than appending to them.
  */
 protected void showKeywords(List<HashMap<String, Object>> all)
 {
  this.keywords.clear();
  this.keywords.addAll(all);
  adapter.notifyDataSetChanged();
 }

 class KeywordAdapter extends SimpleAdapter
 {

  public KeywordAdapter(Context context, List<? extends Map<String, ?>> data,
    int resource, String[] from, int[] to)
  {
   super(context, data, resource, from, to);
  }

  /**
   * Each row's delete image is tagged with that row's map, so the click handler removes exactly
   * the clicked keyword and then drops the same map object from the list.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
   View retView = super.getView(position, convertView, parent);
   retView.setFocusable(true);
   retView.setClickable(true);
   retView.setBackgroundResource(R.drawable.list_corner_shape);
   ImageView removeIv=(ImageView)retView.findViewById(R.id.layout_ltext_rimage_rimage);
   removeIv.setBackgroundResource(R.drawable.block_delete_btn);
   removeIv.setTag(this.getItem(position));
   removeIv.setOnClickListener(new View.OnClickListener()
   {

    @Override
    public void onClick(View v)
    {
     HashMap<String, Object> map=(HashMap<String, Object>)v.getTag();
     String keyword=(String) map.get("keyword");
     if (PhoneBlockKeywordManager.getInstance(getBaseContext()).removeKeyword(keyword))
     {
      showToast(getString(R.string.phone_block_delete_sms_keyword_succeed)+keyword);
      keywords.remove(map);
      adapter.notifyDataSetChanged();
     }
     else
     {
      showToast(R.string.phone_block_delete_sms_keyword_failed);
     }
    }
   });
   return retView;
  }

 }

}
