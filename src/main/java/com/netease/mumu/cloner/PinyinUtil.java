/*
 * Looks up the pinyin of characters in a table held as two parallel arrays, where chars[i] maps to
 * pinyins[i]. A single instance is built lazily: it reads the "chr2py" asset through getAssetFile
 * and inputStreamToByteArray, and parse fills the arrays from that text. getInstance(Context) or
 * init must run before the no-argument getInstance. getPinyin finds one code point by binary
 * search, and getPinyins maps a whole string one code point at a time.
 */
package com.netease.mumu.cloner;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 在运行时维护一张 unicode char 与其 拼音的映射表（存储在 int[] 和 String[] 中），
 支持汉字获取对应的拼音
 */

public class PinyinUtil {

    /**
     * volatile, so the double-checked locking in getInstance(Context) hands other threads a fully
     * built instance.
     */
    private static volatile PinyinUtil instance;

    /** Singleton 使用前需要调用此函数，否则 #getInstance() 将抛出异常 */
    public static void init(Context ctx) {
        getInstance(ctx);
    }

    public static PinyinUtil getInstance(Context ctx) {
        if(instance != null) {
            return instance;
        }

        synchronized (PinyinUtil.class) {
            if(instance != null) {
                return instance;
            }

            instance = new PinyinUtil(ctx.getApplicationContext());
        }

        return instance;
    }

    public static PinyinUtil getInstance() {
        if(instance == null) {
            throw new IllegalStateException("You haven't call getInstance(Context) yet. Unable to init");
        }

        return instance;
    }

    /**
     * getPinyin searches this with Arrays.binarySearch, so it must be sorted ascending, and the
     * table must list characters in that order.
     */
    private int[] chars;
    private String[] pinyins;

    private PinyinUtil(Context ctx) {
        // Decoded with the platform default charset; fields are separated by newlines.
        String table = new String(getAssetFile(ctx, "chr2py"));
        parse(table, '\n');
    }

    /** 表格内容为 字符、拼音 交替出现，以 separator 分隔；末尾多余的分隔符被忽略 */
    public void parse(String table, char separator) {
        if(table.isEmpty()) {
            chars = new int[0];
            pinyins = new String[0];
            return;
        }

        int count = 0;

        {
            int nxt = 0;
            while((nxt = table.indexOf(separator, nxt)) != -1) {
                ++count;
                ++nxt;
            }
        }

        // Trailing separators are cut off and taken out of count. For "a\nba\n\n" (length 6, count
        // 3), the scan stops at pos 4 and leaves "a\nba" with count 1. A table made only of
        // separators gives empty arrays.
        if(table.charAt(table.length() - 1) == separator) {
            if(count == table.length()) {
                chars = new int[0];
                pinyins = new String[0];
                return;
            }

            for(int pos = table.length() - 1; ; --pos) {
                if(table.charAt(pos - 1) != separator) {
                    count -= table.length() - pos;
                    table = table.substring(0, pos);
                    break;
                }
            }
        }

        // There are count + 1 fields, paired up and rounded up: count 1 gives one pair.
        int cnt = (count + 1) / 2;
        chars = new int[cnt];
        pinyins = new String[cnt];

        int cur = 0;
        for(int k = 0; k != count; ++k) {
            int nxt = table.indexOf(separator, cur);

            // Even fields are characters, and only their first code point is kept; odd fields are
            // pinyins.
            if((k & 1) == 0) {
                chars[k >> 1] = table.codePointAt(cur);
            } else {
                pinyins[k >> 1] = table.substring(cur, nxt);
            }

            cur = nxt + 1;
        }

        // The loop stops before the field after the last separator, and that field is stored as a
        // pinyin, so the table must end with a pinyin (an odd separator count).
        pinyins[count >> 1] = table.substring(cur);
    }

    public String getPinyin(char ch) {
        return getPinyin((int) ch);
    }

    public String getPinyin(CharSequence ch) {
        return getPinyin(Character.codePointAt(ch, 0));
    }

    @Nullable
    public String getPinyin(int ch) {
        // The key is cast to char, which truncates code points above U+FFFF; the MAX_VALUE check
        // then returns null for them.
        int index = Arrays.binarySearch(chars, (char) ch);
        if(index < 0 || ch > Character.MAX_VALUE) {
            return null;
        }

        return pinyins[index];
    }

    @Nullable
    public ArrayList<String> getPinyins(CharSequence s) {
        // Steps by charCount, so a surrogate pair counts once, and returns null at the first code
        // point without a pinyin. Empty input gives an empty list.
        ArrayList<String> result = new ArrayList<>(Character.codePointCount(s, 0, s.length()));

        for(int i = 0; i < s.length(); i += Character.charCount(Character.codePointAt(s, i))) {
            String pinyin = getPinyin(Character.codePointAt(s, i));
            if (pinyin == null) {
                return null;
            }

            result.add(pinyin);
        }

        return result;
    }

    private static byte[] getAssetFile(Context ctx, String name){
        AssetManager am = ctx.getAssets();
        // If the open or read throws IOException, the stack trace is printed and null is returned.
        try (InputStream is = am.open(name)) {
            return inputStreamToByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static byte[] inputStreamToByteArray(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 15];
        int len = 0;
        while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.flush();
        return outStream.toByteArray();
    }
}
