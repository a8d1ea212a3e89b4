package com.talnebex.photoframe;

/**
 * The favorites list's state that PicActivity reads. The favorites screen itself is
 * not part of this code: its caller sets these before starting PicActivity with NUM 4.
 */
public class FavoActivity {

	public static int num; // index into MainActivity's favo_ lists
	public static String pic_title;
	public static String pic_http;
	public static String pic_tag;
}
