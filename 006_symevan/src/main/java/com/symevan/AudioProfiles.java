package com.symevan;

import com.symevan.utils.DeviceUtils;

/**
 * Manages various audio profiles/quirks
 * 
 */
public final class AudioProfiles {

	private static AudioProfile motorola = new MotorolaAudioProfile();
	private static AudioProfile samsung = new SamsungAudioProfile();
	private static AudioProfile htc = new HtcAudioProfile();
	private static AudioProfile xiaomi = new XiaomiAudioProfile();
	private static AudioProfile sonyEricsson = new SonyEricssonAudioProfile();
	private static AudioProfile meizu = new MeizuAudioProfile();
	private static AudioProfile coolpad = new CoolpadAudioProfile();
	private static AudioProfile kTouch = new KTouchAudioProfile();
	private static AudioProfile lenovo = new LenovoAudioProfile();
	private static AudioProfile philips = new PhilipsAudioProfile();
	private static AudioProfile huawei = new HuaweiAudioProfile();
	private static AudioProfile hedy = new HedyAudioProfile();
	private static AudioProfile lge = new LgeAudioProfile();
	private static AudioProfile rk30sdk = new Rk30sdkAudioProfile();
	private static AudioProfile nubia = new NubiaAudioProfile();
	private static AudioProfile gionee = new GioneeAudioProfile();
	private static AudioProfile alps = new AlpsAudioProfile();
	private static AudioProfile bbk = new BbkAudioProfile();

	private static AudioProfile defaultProfile = new DefaultAudioProfile();

	public final static boolean isLegacyDevice() {
		String man = DeviceUtils.getManufacturer();
		String model = DeviceUtils.getModel();
		if ("motorola".equalsIgnoreCase(man)) {
			return true;
		} else if ("samsung".equalsIgnoreCase(man)) {
			return true;
		} else if ("htc".equalsIgnoreCase(man)) {
			return true;
		} else if ("xiaomi".equalsIgnoreCase(man)) {
			return true;
		} else if ("sony ericsson".equalsIgnoreCase(man)) {
			return true;
		} else if ("meizu".equalsIgnoreCase(man)) {
			return true;
		} else if ("coolpad".equalsIgnoreCase(man)
				|| "yulong".equalsIgnoreCase(man)
				|| (model.toLowerCase().indexOf("coolpad") >= 0)
				|| (model.toLowerCase().indexOf("yulong") >= 0)) {
			return true;
		} else if (("k-touch".equalsIgnoreCase(man) || (model
						.toLowerCase().indexOf("k-touch") >= 0))) {
			return true;
		} else if ("lenovo".equalsIgnoreCase(man)) {
			return true;
		} else if ("philips".equalsIgnoreCase(man)) {
			return true;
		} else if ("huawei".equalsIgnoreCase(man)) {
			return true;
		} else if ("hedy".equalsIgnoreCase(man)||(model.toLowerCase().indexOf("hedy") >= 0)) {
			return true;
		} else if ("lge".equalsIgnoreCase(man)) {
			return true;
		}
		else if ("rk30sdk".equalsIgnoreCase(man)) {
			return true;
		}else if ("nubia".equalsIgnoreCase(man)) {
			return true;
		}else if ("GiONEE".equalsIgnoreCase(man)) {
			return true;
		}else if ("alps".equalsIgnoreCase(man)) {
			return true;
		}else if ("BBK".equalsIgnoreCase(man)) {
			return true;
		}

		return false;
	}
	public final static AudioProfile getAudioProfile() {
		String man = DeviceUtils.getManufacturer();
		String model = DeviceUtils.getModel();
		if ("motorola".equalsIgnoreCase(man)) {
			return motorola;
		} else if ("samsung".equalsIgnoreCase(man)) {
			return samsung;
		} else if ("htc".equalsIgnoreCase(man)) {
			return htc;
		} else if ("xiaomi".equalsIgnoreCase(man)) {
			return xiaomi;
		} else if ("sony ericsson".equalsIgnoreCase(man)) {
			return sonyEricsson;
		} else if ("meizu".equalsIgnoreCase(man)) {
			return meizu;
		} else if ("coolpad".equalsIgnoreCase(man)
				|| "yulong".equalsIgnoreCase(man)
				|| (model.toLowerCase().indexOf("coolpad") >= 0)
				|| (model.toLowerCase().indexOf("yulong") >= 0)) {
			return coolpad;
		} else if (("k-touch".equalsIgnoreCase(man) || (model
						.toLowerCase().indexOf("k-touch") >= 0 || model.toLowerCase().contains("k-touch")))) {
			return kTouch;
		} else if ("lenovo".equalsIgnoreCase(man)) {
			return lenovo;
		} else if ("philips".equalsIgnoreCase(man)) {
			return philips;
		} else if ("huawei".equalsIgnoreCase(man)) {
			return huawei;
		} else if ("hedy".equalsIgnoreCase(man)||(model.toLowerCase().indexOf("hedy") >= 0)) {
			return hedy;
		} else if ("lge".equalsIgnoreCase(man)) {
			return lge;
		} 
		else if ("rk30sdk".equalsIgnoreCase(man)) {
			return rk30sdk;
		}else if ("nubia".equalsIgnoreCase(man)) {
			return nubia;
		}else if ("GiONEE".equalsIgnoreCase(man)) {
			return gionee;
		}else if ("alps".equalsIgnoreCase(man)) {
			return alps;
		}else if ("BBK".equalsIgnoreCase(man)) {
			return bbk;
		}

		return defaultProfile;
	}

}
