package uts.sdk.modules.zoomCamera
