/*
 * Serializable points-task model filled by jsonToObject and read through getters only.
 */
package com.jalrirel.xms.model;

import com.jalrirel.xms.tools.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分任务。
 */
public class TaskItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int taskId; // 任务ID
	private String name; // 任务名
	private String remark; // 说明
	private int point; // 奖励积分
	/**
	 * Progress is taskCount measured against count: taskCount 2 with count 5 means two of five
	 * completions, and nothing here clamps taskCount to count.
	 */
	private int taskCount; // 已完成次数
	private int count; // 目标次数
	private int isComplete; // 0 未完成，1 可领取，2 已领取

	/**
	 * 根据JSON对象封装对象属性；每次调用覆盖全部字段，缺失的键得到 "" 或 0。
	 */
	public void jsonToObject(JSONObject json) throws JSONException {
		taskId = JsonUtils.getInt(json, "task_id");
		name = JsonUtils.getString(json, "name");
		remark = JsonUtils.getString(json, "remark");
		point = JsonUtils.getInt(json, "point");
		taskCount = JsonUtils.getInt(json, "task_count");
		count = JsonUtils.getInt(json, "count");
		isComplete = JsonUtils.getInt(json, "is_complete");
	}

	public int getTaskId() {
		return taskId;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}

	public int getPoint() {
		return point;
	}

	public int getTaskCount() {
		return taskCount;
	}

	public int getCount() {
		return count;
	}

	public int getIsComplete() {
		return isComplete;
	}
}
