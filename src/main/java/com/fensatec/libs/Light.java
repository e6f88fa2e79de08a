/*
 * Uses the legacy Camera API as a torch through a lazily created shared instance. open acquires
 * the camera once and turns torch mode on, and close turns the flash off but keeps the camera.
 * destory releases the camera so that the next open acquires it again. isOpen reflects the last of
 * these calls.
 */
package com.fensatec.libs;

import android.hardware.Camera;

public class Light {
	private Camera camera = null;
	private Camera.Parameters params = null;
	public boolean isOpen = false;
	private static Light instance = null;

	public Light() {
	}

	public static Light getInstance() {
		if (instance == null) {
			instance = new Light();
		}
		return instance;
	}

	// 打开闪光灯
	public void open() {
		// The first call opens the default camera; later calls reuse it and only switch torch mode
		// back on.
		if (camera == null) {
			camera = Camera.open();
			params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			camera.startPreview();
			isOpen = true;

		} else {
			params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			camera.startPreview();
			isOpen = true;
		}
	}

	// 关闭闪光灯
	public void close() {
		if (camera != null) {
			// Reuses the parameters that open fetched, so close has an effect only after open.
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
			isOpen = false;
		}
	}

	// 释放资源
	public void destory() {
		if (camera != null) {
			// The callback is cleared before release so the camera stops delivering preview frames
			// to this object.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();// 释放照相机
			camera = null;
			isOpen = false;
		}

	}

}
