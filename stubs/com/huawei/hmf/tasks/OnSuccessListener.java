package com.huawei.hmf.tasks;

/**
 * Stand-in for the HMS task listener (not served): told a task's result.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
