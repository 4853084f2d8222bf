/*
 * Binds the activity_main layout: the constructor looks up each listed view id under the given
 * root once and keeps the result in a final field, and setMain stores the MainActivity variable.
 * DataBinderMapperImpl creates it when asked for R.layout.activity_main.
 */
package kr.or.ralvifen.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import kr.or.ralvifen.MainActivity;
import kr.or.ralvifen.R;

/**
 * The binding of layout activity_main, as the data-binding compiler makes it: a field per view id
 * and the variable "main".
 */
public class ActivityMainBinding extends ViewDataBinding {
    public final LinearLayout alarmBox;
    public final FrameLayout bBadgeBox;
    public final ImageButton bBtn1;
    public final ImageButton bBtn2;
    public final ImageButton bBtn3;
    public final ImageButton bBtn4;
    public final ImageButton bBtn5;
    public final Button btnGo;
    public final TextView headArrow;
    public final TextView headTxt;
    public final TextView headTxtV;
    public final LinearLayout introBox;
    public final ScrollView listArea;
    public final LinearLayout scrollArea;
    public final TextView txtContentsV;
    public final TextView txtDateV;
    public final TextView txtTitleV;
    public final LinearLayout viewArea;
    public final WebView webView;

    /**
     * null until setMain is called; nothing in this class reads it afterwards.
     */
    protected MainActivity mMain;

    public ActivityMainBinding(View root) {
        // No binding component and zero local observable fields, so this binding watches nothing
        // for changes.
        super(null, root, 0);
        // findViewById searches root and its descendants and returns null for an absent id, so a
        // layout lacking one of these ids leaves that field null.
        alarmBox = root.findViewById(R.id.alarm_box);
        bBadgeBox = root.findViewById(R.id.b_badge_box);
        bBtn1 = root.findViewById(R.id.b_btn1);
        bBtn2 = root.findViewById(R.id.b_btn2);
        bBtn3 = root.findViewById(R.id.b_btn3);
        bBtn4 = root.findViewById(R.id.b_btn4);
        bBtn5 = root.findViewById(R.id.b_btn5);
        btnGo = root.findViewById(R.id.btn_go);
        headArrow = root.findViewById(R.id.head_arrow);
        headTxt = root.findViewById(R.id.head_txt);
        headTxtV = root.findViewById(R.id.head_txt_v);
        introBox = root.findViewById(R.id.intro_box);
        listArea = root.findViewById(R.id.list_area);
        scrollArea = root.findViewById(R.id.scroll_area);
        txtContentsV = root.findViewById(R.id.txt_contents_v);
        txtDateV = root.findViewById(R.id.txt_date_v);
        txtTitleV = root.findViewById(R.id.txt_title_v);
        viewArea = root.findViewById(R.id.view_area);
        webView = root.findViewById(R.id.web_view);
    }

    public void setMain(MainActivity main) {
        mMain = main;
    }
}
