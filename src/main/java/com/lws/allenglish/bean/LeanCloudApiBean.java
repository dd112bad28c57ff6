package com.lws.allenglish.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A list of readings; one ResultsEntity travels to AudioActivity as the "BEAN" extra.
 */
public class LeanCloudApiBean {
    public List<ResultsEntity> results;

    public static class ResultsEntity implements Serializable {
        public String title;
        public String content;
        public String mediaUrl;
    }
}
