/*
 * Finds and connects Bluetooth card terminals. Scanning uses BLE on API 18 and above and classic
 * SPP discovery otherwise, and each connection goes to a BleHandler or SppHandler according to the
 * device name. startDiscovery makes sure the adapter is on, asking the user through an Activity if
 * it is not, then checkOsVersion starts the scan and reports matching devices to every registered
 * BluetoothListener. connect stops any running scan, classifies the device, stores it in _bean and
 * builds a Settings wrapper for the transport it used. The connected device is saved in
 * SharedPreferences under "beans", so a device later reported without a name can be matched by its
 * address.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.symevan.ble.BleHandler;
import com.symevan.enums.BluetoothType;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SppHandler;
import com.symevan.tlv.Tlv;
import com.symevan.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * NewApi lint is suppressed for the whole class; the API 18 calls (BluetoothManager, startLeScan)
 * are reached only behind osSDK >= 18 checks or the isScaning flag that only that branch sets.
 */
@SuppressLint("NewApi")
public class BluetoothHandler {
    //标签
    static String TAG = "BluetoothHandler";
    //上下文
    private Context _context = null;
    //OS版本
    private int osSDK = 0;
    //消息处理器
    private Handler mHandler = new Handler();
    //蓝牙适配器
    BluetoothAdapter mBluetoothAdapter;
    //BLE扫描超时(ms)
    long SCAN_PERIOD = 5 * 1000;
    /**
     * LeScanCallback处理反馈给外部状态
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback;
    //蓝牙广播接收器
    BTReceiver _receiver;
    //连接密码
    private String pwd = "1234";
    //设备连接时是否需要输入密码
    private boolean pinFlag = false;
    //扫描是否已经启动
    boolean isScaning = false;
    //是否还在扫描
    boolean mScanning;
    //BLE层实例
    private BleHandler _ble = null;
    //SPP层实例
    SppHandler _spp = null;
    //配置层实例
    private Settings _settings = null;
    //配置文件句柄
    private SharedPreferences _sp = null;
    //配置缓存标签
    private static String BEAN = "beans";
    //蓝牙设备实体类
    BluetoothBean _bean = null;
    //POS机事件反馈器
    private EmvSwipeControllerListener mEmvSwipeListener;
    //BLE前缀过滤
    private String blePrefix = "";
    //SPP前缀过滤
    private String sppPrefix = "";
    //蓝牙开启请求ID
    public static int REQUEST_ENABLE_BT = 1001;
    //系统事件监听队列
    List<BluetoothListener> listeners = new ArrayList<BluetoothListener>();
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public BluetoothHandler(Context context) {
        _context = context;
        // Build.VERSION.SDK is the API level as a decimal string, e.g. "18"; it is parsed once
        // here, and every later BLE/SPP choice compares this cached value with 18.
        osSDK = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
        // Mode 0 is MODE_PRIVATE; the file is named after TAG and holds the saved device list
        // under BEAN.
        _sp = context.getSharedPreferences(TAG, 0);
    }
    
    /**
     * 添加事件监听器
     * @param listener 事件监听器
     */
    public void addBluetoothListener(BluetoothListener listener) {
        // Listeners are kept in insertion order, and adding the same object twice registers it
        // twice, so it gets every callback twice.
        listeners.add(listener);
    }
    
    /**
     * 删除指定事件监听器
     * @param listener 指定事件监听器
     */
    public void removeBluetoothListener(BluetoothListener listener) {
        // Only the first matching entry is removed, so a listener added twice stays registered
        // once.
        listeners.remove(listener);
    }
    
    /**
     * 蓝牙扫描入口
     * @return int 状态码
     */
	public int startDiscovery() {
		//是否允许发现蓝牙设备
		BluetoothAdapter _ba = BluetoothAdapter.getDefaultAdapter();
		// When the adapter is off this only launches the system enable dialog. The cast needs
		// _context to be an Activity, and scanning resumes only if that Activity forwards its
		// result to notifyBtEnable.
		if (!_ba.isEnabled()) {
			//弹出对话框提示用户是后打开 
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) _context).startActivityForResult(enabler, REQUEST_ENABLE_BT);
		}
		else {
			checkOsVersion();
		}
		
		// Both branches return 0, so the value does not show whether a scan started.
		return 0;
	}
	
	/**
	 * 处理蓝牙启动状态
	 * @param requestCode 
	 * @param resultCode
	 */
	public void notifyBtEnable(int requestCode, int resultCode) {
		// Other request codes, and any result but RESULT_OK, are ignored, so listeners hear
		// nothing when the user declines.
		if (requestCode == REQUEST_ENABLE_BT) {
			//成功
			if (resultCode == Activity.RESULT_OK) {
				// Re-enters startDiscovery, which now finds the adapter enabled and goes on to
				// checkOsVersion.
				startDiscovery();
			}
		}

	}
	
	/**
	 * 获取BLE前缀
	 * @return BLE前缀
	 */
	public String getBlePrefix() {
		return blePrefix;
	}

	/**
	 * 设置BLE前缀
	 * @param 前缀
	 */
	public void setBlePrefix(String blePrefix) {
		// An empty string, the default, turns this filter off, and onLeScan falls back to its
		// three built-in name prefixes.
		this.blePrefix = blePrefix;
	}

	/**
	 * 获取SPP前缀
	 * @return SPP前缀
	 */
	public String getSppPrefix() {
		return sppPrefix;
	}

	/**
	 * 设置SPP前缀
	 * @param 前缀
	 */
	public void setSppPrefix(String sppPrefix) {
		// A non-empty prefix adds one more name rule that sends a device to SPP in getDeviceBean
		// and connect(String).
		this.sppPrefix = sppPrefix;
	}	

    /**
     * 检测系统版本决定使用BLE还是SPP
     */
    @SuppressLint("NewApi")
    private void checkOsVersion() {
        // isScaning blocks a second BLE scan. A call made while it is true falls through to the
        // else branch and starts an SPP scan, as any device below API 18 does.
        if (osSDK >= 18 && !isScaning) {
            isScaning = true;
            //获取蓝牙适配器
            final BluetoothManager mBluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            //设备是否支持
            if (mBluetoothAdapter == null) {
                return;
            }
            //是否打开
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            //回调
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                	//获取广播数据
                	String prefixName = device.getName();
                	
                	// Example with blePrefix "ABC": a device named "ABC-01" is reported and "XYZ"
                	// is dropped. A device with a null name skips this branch and is then dropped
                	// by the null check in the else branch.
                	if(device.getName() != null && !blePrefix.equals("")) {
                		//前缀过滤
                		if(device.getName().startsWith(blePrefix)) {
                            for (BluetoothListener bl : listeners) {
                            	// A fresh bean is built for each listener, so listeners never
                            	// share one instance.
                            	BluetoothBean bean = new BluetoothBean(device, BluetoothType.BLE);
                                bl.findReader(bean);
                            }
                		}
                	}
                	else {
                		// With no custom prefix, only names starting with one of three fixed
                		// prefixes are reported.
                		if(prefixName != null && (prefixName.startsWith("HAPPYDOGBT") || prefixName.startsWith("UMP_V1.0") || prefixName.startsWith("IMABT"))) {
                            for (BluetoothListener bl : listeners) {
                            	BluetoothBean bean = new BluetoothBean(device, BluetoothType.BLE);
                                bl.findReader(bean);
                            }
                		}
                	}
                }
            };

            //start
            //回调
            for (BluetoothListener bl : listeners) {
                // Listeners are told before startLeScan runs, so no findReader from this scan can
                // arrive ahead of startedDiscovery.
                bl.startedDiscovery();
            }
            
            scanLeDevice(true);
        }
        else {
        	//回调
            for (BluetoothListener bl : listeners) {
                bl.startedDiscovery();
            }
        	//使用经典蓝牙
        	sppScan();
        }
    }

    /**
     * BLE扫描
     * @param enable 
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            //启动定时器执行
        	mHandler.postDelayed(new BleScanTimeoutTask(this), SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else {
        	Log.e(TAG, "BLE停止扫描...");
            //停止扫描
        	isScaning = false;
            // Both flags are cleared before stopLeScan, so connect (which checks isScaning) and
            // doSppConnect (which checks mScanning) see no scan running; listeners then get
            // finishedDiscovery.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            
            //回调
            for (BluetoothListener bl : listeners) {
                bl.finishedDiscovery();
            }
        }
    }

    //SPP扫描
    final void sppScan() {
    	//初始化扫描类
        if (_receiver == null) {
            //构造函数
            _receiver = new BTReceiver(_context, pwd);
            //回调
            _receiver.addSppListener(new SppScanForwarder(this));
            //是否需要配对
            _receiver.setNeedsPin(pinFlag);
            //注册广播接收器，接收并处理搜索结果事件
            _receiver.registerReceiver();
        }
        //开始连接
        _receiver.start();

        // 设定一个子线程来做超时策略
        Thread th = new Thread(new SppScanTimeoutTask(this));
        // The receiver is built only on the first call, with the pwd and pinFlag current at that
        // moment. Later setPwd or setPinFlag calls reach it only after onDestory or
        // unRegisterReceiver clears _receiver. Each call starts its own timeout thread.
        th.start();
    }

    //配置连接密码
    public void setPwd(String pwd) {
        // Read only when sppScan first builds the receiver.
        this.pwd = pwd;
    }

    //配置是否启用PIN密码
    public void setPinFlag(boolean pinFlag) {
        // Like pwd, this is read only when sppScan builds the receiver.
        this.pinFlag = pinFlag;
    }

    //配置扫描时长（ms）
    public void setScanTime(long time) {
        // Takes effect at the next scanLeDevice(true), which reads SCAN_PERIOD when it posts its
        // timeout; a scan already running keeps its old timeout.
        this.SCAN_PERIOD = time;
    }

    //配置调试参数
    public void setDebug(boolean flag) {
        // Applies only to transports that already exist; a BleHandler or SppHandler that connect
        // creates later does not get this flag.
        if (_ble != null) {
            _ble.setDebug(flag);
        }
        if (_spp != null) {
            _spp.setDebug(flag);
        }
    }
    
    //配置POS机事件
    public void setEmvSwipeListener(EmvSwipeControllerListener listener) {
		// Stored here and handed to the transport in each doBleConnect or doSppConnect, so a
		// change reaches a live connection only at the next connect.
		this.mEmvSwipeListener = listener;
	}

    //释放资源
    public void onDestory() {
    	//连接状态保存配置参数
    	if(_bean != null && isConnected()) {
    		// The device is saved before the transports are torn down below, because isConnected
    		// reads _ble and _spp, which are set to null afterwards.
    		commitPreferences(_bean);
    	}
    	//注销监听器
        if (_receiver != null) {
            // Clearing _receiver makes the next sppScan build a new receiver with the current pwd
            // and pinFlag.
            _receiver.unregisterReceiver();
            _receiver = null;
        }
        //注销SPP层
        if (_spp != null) {
            _spp.onDestroy();
            _spp = null;
        }
        //BLE层
        if (_ble != null) {
            _ble.onDestroy();
            _ble = null;
        }
    }
    
    //取消SPP注册
    public void unRegisterReceiver() {
        if (_receiver != null) {
            _receiver.unregisterReceiver();
            _receiver = null;
        }
    }

    //是否建立连接
    public boolean isConnected() {
    	//BLE
        if (_ble != null && _spp != null) {
        	//是否已经连接
            if (_ble.isConnected() || _spp.isConnected()) {
                // When both transports exist, either one being connected counts; e.g. BLE down and
                // SPP up gives true.
                return true;
            }
            else {
                return false;
            }
        }
        if (_ble != null) {
            return _ble.isConnected();
        }
        
        //SPP
        if (_spp != null) {
            return _spp.isConnected();
        }
        // No transport has been created yet, as is the case before the first connect.
        return false;
    }
    
    //********************************连接设备*********************************//
    /**
     * 连接，并将搜索转变成连接模式
     * @param sBean
     * @return
     */
    public synchronized int connect(BluetoothBean sBean) {
    	//空判断
    	//是则直接返回-1
        if (sBean == null) {
            return -1;
        }   

        //SPP判断
        if (_receiver != null && _receiver.isDiscovery()) {
			Log.e(TAG, "SPP停止扫描...");
			// Any discovery in progress is stopped first on both transports. Listeners get
			// finishedDiscovery here for SPP, and from scanLeDevice(false) for BLE.
			_receiver.stop();

			//回调
			for (BluetoothListener bl : listeners) {
				bl.finishedDiscovery();
			}
        }
        
        //BLE判断
        if(isScaning) {
        	scanLeDevice(false);
        }
        
        //组装Bluetooth Bean
        BluetoothBean aBean = getDeviceBean(sBean);
        // _bean holds the last device passed to connect even if the connection then fails;
        // onDestory saves it only when isConnected is true.
        _bean = aBean;

        //连接
        if(aBean.getType() == BluetoothType.BLE) {
            // A BLE device below API 18 falls through to the final return -1.
            if (osSDK >= 18) {
                return doBleConnect(aBean);
            }
        }
        else if(aBean.getType() == BluetoothType.SPP) {
        	return doSppConnect(aBean);
        }
        
        return -1;
    }
    
    /**
     * 获取Bluetooth Bean
     * @param sBean
     * @return
     */
    private BluetoothBean getDeviceBean(BluetoothBean sBean) {
        //蓝牙适配器
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //远程设备
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(sBean.getDevice().getAddress());
        
        //组装Bluetooth Bean
        BluetoothBean aBean = null;
        //名称符合指定前缀的走经典蓝牙
        if (device.getName() != null && (device.getName().startsWith("DB") || device.getName().startsWith("SZZCS") 
        		|| device.getName().startsWith("Dual") || device.getName().startsWith("db") || device.getName().startsWith("ZCS01") 
        		|| device.getName().startsWith("XN2") || device.getName().startsWith("D"))) {
            // Rules are tried in order. A name starting with any listed prefix (e.g. "D1" or
            // "XN2-5") is SPP, then a name matching the custom SPP prefix is SPP, then any other
            // named device is BLE.
            aBean = new BluetoothBean(device, BluetoothType.SPP);
        }
        else {
        	if(device.getName() != null && !getSppPrefix().equals("") && device.getName().startsWith(getSppPrefix())) {
        		aBean = new BluetoothBean(device, BluetoothType.SPP);
        	}
        	else if (device.getName() != null) {
            	aBean = new BluetoothBean(device, BluetoothType.BLE);
        	}
        	else {
        		//设备名称为空时从缓存中查找
        		if(device.getName() == null) {
        			// A nameless device is looked up by address in the saved list. If no entry
        			// matches, the caller's own bean comes back unchanged and keeps the type it
        			// already had.
        			aBean = checkHasExist(sBean);
        		}
        	}
        }
        
        return aBean;
    }
    
    /**
     * 连接
     * @param address
     * @return
     */
    public synchronized int connect(String address) {
    	//空判断
    	//是则直接返回-1
        if (address == null) {
            return -1;
        }

        //SPP判断
        if (_receiver != null && _receiver.isDiscovery()) {
			Log.e(TAG, "SPP停止扫描...");
			_receiver.stop();

			//回调
			for (BluetoothListener bl : listeners) {
				bl.finishedDiscovery();
			}
        }
        
        //BLE判断
        if(isScaning) {
        	scanLeDevice(false);
        }
        
        //蓝牙适配器
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //远程设备
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        
        //组装Bluetooth Bean
        BluetoothBean aBean = null;
        //名称符合指定前缀的走经典蓝牙
        if (device.getName() != null && (device.getName().startsWith("DB") || device.getName().startsWith("SZZCS") 
        		|| device.getName().startsWith("Dual") || device.getName().startsWith("db") || device.getName().startsWith("ZCS01") 
        		|| device.getName().startsWith("XN2") || device.getName().startsWith("D"))) {
            // Same name rules as getDeviceBean, except that a nameless device becomes BLE here
            // instead of being looked up in the saved list.
            aBean = new BluetoothBean(device, BluetoothType.SPP);
        }
        else {
        	if(device.getName() != null && !getSppPrefix().equals("") && device.getName().startsWith(getSppPrefix())) {
        		aBean = new BluetoothBean(device, BluetoothType.SPP);
        	}
        	else {
            	aBean = new BluetoothBean(device, BluetoothType.BLE);
        	}
        }
        
        // Delegates to connect(BluetoothBean), which runs getDeviceBean again on the same address,
        // so the final type comes from that second classification.
        return connect(aBean);
    }

    /**
     * BLE连接
     * @return int 状态码
     */
    private int doBleConnect(BluetoothBean bean) {
    	Log.d(TAG, "BLE连接:" + JsonUtil.format(bean));
    	//创建实例
        if (_ble == null) {
			// The BleHandler and its forwarder are created once and reused for every later BLE
			// connect until onDestory clears _ble.
			_ble = new BleHandler(_context);
            _ble.setShowAPDU(true);
            _ble.setBlueTooth(true);
            _ble.setAutoScan(false);
			_ble.init().toString();

			_ble.addBleListener(new BleEventForwarder(this));
		}
		
		//EMV卡片
		_ble.setEmvSwipeListener(mEmvSwipeListener);

        // _settings is rebuilt on every connect and wraps whichever transport was used last.
        _settings = new Settings(_ble);

        // A false result and any exception both give -1; 0 means connect accepted the device.
        try {
            //连接设备
            if (!_ble.connect(bean.getDevice())) {
                return -1;
            }
        }
        catch(Exception e) {
        	e.printStackTrace();
        	return -1;
        }

        return 0;
    }

    /**
     * SPP连接
     * @return int 状态码
     */
    private int doSppConnect(BluetoothBean bean) {
    	Log.d(TAG, "SPP连接:" + JsonUtil.format(bean));
    	//创建实例
        if (_spp == null) {
            _spp = new SppHandler(_context);
            _spp.setShowAPDU(true);
            _spp.setBlueTooth(true);

            _spp.addSppListener(new SppEventForwarder(this));
        }
        
        //EMV卡片
        _spp.setEmvSwipeListener(mEmvSwipeListener);

        _settings = new Settings(_spp);
        
        // One retry follows a failed connect; -1 is returned only after two failures in a row.
        if (!_spp.connect(bean.getDevice())) {
            //尝试重连
        	if (!_spp.connect(bean.getDevice())) {
                return -1;
            }
            else {
                // After a successful SPP connect, a BLE scan still marked as running is stopped,
                // which also sends finishedDiscovery.
                if (mScanning) {
                    scanLeDevice(false);
                }
            }
        }
        else {
            if (mScanning) {
                scanLeDevice(false);
            }
        }
        
        return 0;
    }
    
    /**
     * 获取配置实例
     * @return 配置实例
     */
    public Settings shareSettingsInstance() {
        // Null until the first connect reaches doBleConnect or doSppConnect.
        return _settings;
    }
    
    /**
     * 获取BLE实例
     * @return BLE实例
     */
    public BleHandler shareBleInstance() {
        return _ble;
    }

    /**
     * 获取SPP实例
     * @return SPP实例
     */
    public SppHandler shareSppInstance() {
        return _spp;
    }

    //********************************配置保存*****************************//
    /**
     * 配置管理
     */
    final void commitPreferences(BluetoothBean bean) {
    	BluetoothBean temp = null;
    	// commit runs on every path, including when the list already holds an equal bean and
    	// nothing was put.
    	SharedPreferences.Editor editor = _sp.edit();
        List<BluetoothBean> list = null;

		// The stored value is a JSON array of beans under BEAN; null means nothing has been saved
		// yet.
		String s = _sp.getString(BEAN, null);
		if (s != null) {
			//检索
			list = JsonUtil.parseList(s, BluetoothBean[].class);
			Log.d(TAG, "query:" + JsonUtil.format(list));

			//是否存在相同地址
			boolean count = false;
			//检查是否存在
			if (!list.contains(bean)) {
				//检查地址是否一样
				for (Iterator it = list.iterator(); it.hasNext();) {
					//临时变量
					temp = (BluetoothBean) it.next();
					// A bean that equals no entry but shares an address with one replaces that
					// entry. E.g. saving a BLE bean for an address stored as SPP removes the old
					// entry and appends the new one.
					if (bean.getDevice().getAddress()
							.equals(temp.getDevice().getAddress())) {
						count = true;
						break;
					}
				}
				//写入
				if (!count) {
					list.add(bean);
					editor.putString(BEAN, JsonUtil.format(list));
					Log.d(TAG, "update[1]:" + JsonUtil.format(list));
				}
				//更新
				if (count) {
					// temp still points at the matched entry because the loop broke on it.
					list.remove(temp);
					list.add(bean);
					editor.putString(BEAN, JsonUtil.format(list));
					Log.d(TAG, "update[2]:" + JsonUtil.format(list));
				}
			}
		}
        //写入
        else {
            list = new ArrayList();
            //写入
            list.add(bean);
            editor.putString(BEAN, JsonUtil.format(list));
            Log.d(TAG, "update[3]:" + JsonUtil.format(list));
        }
        
        //提交
        editor.commit();
	}

	/**
	 * 检查是否存在
	 */
	private BluetoothBean checkHasExist(BluetoothBean bean) {
		Log.d(TAG, "before:" + JsonUtil.format(bean));
		//检索
		String s = _sp.getString(BEAN, null);
		List<BluetoothBean> list;
		if (s != null) {
			list = JsonUtil.parseList(s, BluetoothBean[].class);
			for (Iterator it = list.iterator(); it.hasNext();) {
				// 临时变量
				BluetoothBean aBean = (BluetoothBean) it.next();
				// 地址比较
				if (aBean.getDevice().getAddress().equals(bean.getDevice().getAddress())) {
					// The first saved entry with the same address wins; later entries are not
					// examined.
					bean = aBean;
					break;
				}
			}
		}
		Log.d(TAG, "after:" + JsonUtil.format(bean));
		// Returns the argument itself when no list is saved or no address matches.
		return bean;
	}
	
	/**
	 * POS机实体类
	 * @param ftype 应用分类
	 * @return POS基础参数
	 */
	public Tlv getTLV(String ftype) {
		//SPP实例
		if(_spp != null) {
			//调用
			return _spp.getTLV(ftype);
		}
		//BLE实例
		if(_ble != null) {
			//调用
			return _ble.getTLV(ftype);
		}
		//返回
		return null;
	}
}
