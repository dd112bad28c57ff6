/*
 * Declares the callbacks through which lookups report back: one for a list of backend results, one
 * for a parsed word and one for failure.
 */
package com.lws.allenglish.model;

import com.lws.allenglish.bean.BaseWord;
import com.lws.allenglish.bean.LeanCloudApiBean;

import java.util.List;

public interface OnBaseLearningListener {
    void onGetLeanCloudSuccess(List<LeanCloudApiBean.ResultsEntity> list);

    void onGetBaseWordSuccess(BaseWord baseWord);

    void onGetBaseWordError();
}
