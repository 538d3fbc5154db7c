package uts.sdk.modules.snpluginUdp
