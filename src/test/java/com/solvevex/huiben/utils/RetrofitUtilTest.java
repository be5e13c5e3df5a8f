package com.solvevex.huiben.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.interfaces.WXAuthBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.SortedMap;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class RetrofitUtilTest {

    private static WXAuthBean login(SortedMap<Object, Object> fields) {
        return RetrofitUtil.getInstance().getTestService()
                .Login(RetrofitUtil.getRequestBody(new Gson().toJson(fields))).blockingFirst();
    }

    @Test
    public void backendRefusesWrongSignAndMissingField() {
        TestSupport.startServer();
        SortedMap<Object, Object> fields = new TreeMap<>();
        fields.put("imei", Utils.getAndroidId());
        fields.put("nonce_str", SignatureUtil.getRandomStr());
        fields.put("sign", SignatureUtil.createSign(fields) + "0");
        WXAuthBean wrongSign = login(fields);
        assertEquals(10, wrongSign.getErr_code());
        assertEquals("签名错误", wrongSign.getErr_msg());

        fields.remove("imei");
        fields.put("sign", SignatureUtil.createSign(fields));
        WXAuthBean missing = login(fields);
        assertEquals(11, missing.getErr_code());
        assertEquals("请求参数不完整", missing.getErr_msg());
    }
}
