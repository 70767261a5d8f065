package com.app.ral.room.tesla;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A reply is parsed with Gson into the subclass's type argument T.
 */
public abstract class AbstractNetWorkCallback<T> {

    public abstract void onSuccess(T t);

    public abstract void onError(String msg);

    /**
     * The raw reply body, before onSuccess.
     */
    public void onCarSuccessString(String s) {
    }

    void onResponse(String body) {
        T bean;
        try {
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            bean = new Gson().fromJson(body, type);
        } catch (Exception e) {
            onError(e.getMessage());
            return;
        }
        if (bean == null) {
            onError("empty reply");
            return;
        }
        onCarSuccessString(body);
        onSuccess(bean);
    }
}
