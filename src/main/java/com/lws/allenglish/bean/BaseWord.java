package com.lws.allenglish.bean;

/**
 * A looked-up word: the word, its phonetic and its meanings (as the backend sends them).
 */
public class BaseWord {
    public String word;
    public String phonetic;
    public String meanings;
}
