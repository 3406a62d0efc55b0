package com.iflytek.xiri.dongle;

public  enum DongleTypes{
        dongle_unknown,        // can not find any dongle
        dongle_iflytek_24g,    // 2.4G
        dongle_iflytek_ble,    // Ble
		dongle_iflytek_young,  // 儿童版 Ble
        dongle_third_party,     // unknown dongle
        remote_iflytek_ble       //飞控产品
}
