package kr.or.ralvifen;

/**
 * One row of the push inbox (MyMessage).
 */
public class MyMessageList {
    public int id;
    public String title;
    public String comment;
    public String gourl;
    public String image;
    public String sdate;
    public String read_yn;
}
