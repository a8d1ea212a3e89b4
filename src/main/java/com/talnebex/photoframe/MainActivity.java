package com.talnebex.photoframe;

import java.util.ArrayList;
import java.util.List;

/**
 * The template list's state that PicActivity reads. The list screen itself is not
 * part of this code: its caller sets these before starting PicActivity with NUM 1.
 */
public class MainActivity {

	public static int num; // index of the chosen template
	public static List<String> list = new ArrayList<String>(); // template addresses
	public static List<String> listName = new ArrayList<String>();
	public static List<String> listHttp = new ArrayList<String>(); // upload addresses
	public static String pic_title;
	public static String pic_http; // the chosen template's upload address
	public static String pic_tag;

	// favorites: saved template file, name and upload address, at the same index
	public static List<String> favo_list = new ArrayList<String>();
	public static List<String> favo_listName = new ArrayList<String>();
	public static List<String> favo_listHttp = new ArrayList<String>();
}
