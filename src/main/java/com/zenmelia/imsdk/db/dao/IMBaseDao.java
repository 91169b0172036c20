package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 功能描述：数据库操作基类
 *
 * @param <T> 存储对象
 */
public interface IMBaseDao<T> {

    /**
     * 数据库 从游标获取 结果
     *
     * @param c
     * @return
     */
    public abstract T loadFromCursor(Cursor c);

    /**
     * 数据转换
     *
     * @param t
     * @return
     */

    public abstract ContentValues getContentValues(T t);

}
