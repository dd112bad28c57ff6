package com.lws.allenglish.model;

public interface BaseLearningModel {
    /** Looks the word up; the answer comes to the listener on the main thread. */
    void getDetailedWord(int type, String word);
}
