/*
 * Turns text into a reversible byte-shifted form and back: mix subtracts the bytes of KEY,
 * repeating cyclically, from the text's UTF-8 bytes, and decode adds them back.
 */
package com.dorriro.onlineanswer.util;

import java.io.UnsupportedEncodingException;

public class WordMixer {
	public static String KEY = "ABCD";

	public static String mix(String s) {
		String str = "";
		try {
			byte[] content = s.getBytes("utf-8");

			byte[] newContent = new byte[content.length];
			byte[] key = KEY.getBytes("utf-8");
			for (int i = 0; i < newContent.length; i++) {
				newContent[i] = (byte) (content[i] - key[i % key.length]);
			}
			// ISO-8859-1 maps each byte to one char and back unchanged, so decode gets the exact
			// bytes again. For example, 'a' (0x61) minus 'A' (0x41) gives 0x20.
			str = new String(newContent, "ISO-8859-1");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	

	public static void main(String[] args) {
		String str = mix("武則天");
		System.out.println(str);
		System.out.println("===========恢復====");
		System.out.println(decode(str));
		
	}
	
	public static String decode(String s){
		String str="";
		try {
			byte[] content = s.getBytes("ISO-8859-1");
			byte[] newContent = new byte[content.length];
			byte[] key = KEY.getBytes("utf-8");
			
			for (int i = 0; i < content.length; i++) {
				newContent[i] = (byte) (content[i] + key[i%key.length]);
			}
			str = new String(newContent, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
}
