package com.jallanex.notes.ui

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * 扫码页面，直接继承库自带的 CaptureActivity。
 */
class PortraitCaptureActivity : CaptureActivity()
