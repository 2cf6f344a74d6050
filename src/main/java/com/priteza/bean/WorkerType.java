package com.priteza.bean;

/**
 * 单位类型（工种）
 */
public class WorkerType {
}
