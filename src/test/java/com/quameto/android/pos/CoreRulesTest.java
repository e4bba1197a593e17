/*
 * Unit checks of core parsing and version rules, run under Robolectric but without driving any
 * screen. Two tests pass JSON through the shared WebsocketService.gson: one into the
 * identification and reset progress types, the other into a relay Message and back out, comparing
 * every top-level field of the input. The third builds test sequences in TestingDeviceList from
 * different box version strings and checks whether the WiFi unit test is included.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameto.android.pos.model.identification.IdentificationProgressData;
import com.quameto.android.pos.model.identification.IdentificationProgressEvent;
import com.quameto.android.pos.model.reset.ResetProgressEvent;
import com.quameto.android.pos.model.testing.TestingDeviceList;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.SonBox;
import com.quameto.android.pos.service.WebsocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The rules of the core classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** The box's info answers parse, through the service's lenient Gson, into typed progress data. */
    @Test
    public void progressDataParsesFromTheBoxInfo() {
        // The field names in the JSON, such as device_id and phparams, match the model's names as
        // written, as the getDevice_id and getPhparams getters reflect.
        IdentificationProgressEvent identification = WebsocketService.gson.fromJson(
                "{result:'ok',data:{description:'Pixel 7',device_id:'ADB@35123',mac:'ADB@35123',active:true,"
                        + "phparams:[{id:3,tag:'imei',method:'adb',value:'351234567890123'}],"
                        + "phapps:[{id:'com.bank',name:'Bank',value:'2.1'}]}}",
                IdentificationProgressEvent.class);
        assertEquals("ok", identification.getResult());
        IdentificationProgressData data = identification.getData();
        assertEquals("ADB@35123", data.getDevice_id());
        assertTrue(data.isActive());
        assertEquals(3, data.getPhparams().get(0).getId());
        assertEquals("351234567890123", data.getPhparams().get(0).getValue());
        assertEquals("Bank", data.getPhapps().get(0).getName());
        // A key missing from the input leaves the list null, not empty.
        assertNull(data.getPhfeatures());

        // The same Gson reads strict, double-quoted JSON as well.
        ResetProgressEvent reset = WebsocketService.gson.fromJson(
                "{\"result\":\"ok\",\"data\":{\"name\":\"Galaxy\",\"find_my_phone\":\"on\",\"hasclear\":\"1\"}}",
                ResetProgressEvent.class);
        assertEquals("on", reset.getData().getFind_my_phone());
        assertEquals("1", reset.getData().getHasclear());
    }

    /** A relay message read and written again by the app's Gson keeps every field, the boxes' included. */
    @Test
    public void aMessageSurvivesTheRoundTrip() {
        // The input mixes a zero-padded uid string, a negative oid, a boolean and nested lists,
        // and each must come back out unchanged.
        String json = "{\"type\":\"INFO\",\"req\":\"LIST\",\"uid\":\"00000007\",\"ID\":12,\"oid\":-1,"
                + "\"confirmation\":true,\"sonList\":[{\"code\":\"KB-1001\",\"pin\":\"4821\",\"state\":\"ONLINE\","
                + "\"hasClient\":true,\"userAgent\":\"CAJITAson/1.1-R090\",\"addr\":\"10.0.0.8\"}],"
                + "\"infoparams\":[{\"id\":1,\"tag\":\"imei\",\"method\":\"adb\",\"value\":\"<35>\"}]}";
        Message message = WebsocketService.gson.fromJson(json, Message.class);
        SonBox box = message.getSonList().get(0);
        assertEquals("CAJITAson/1.1-R090", box.getUserAgent());
        assertEquals("10.0.0.8", box.getAddr());
        assertTrue(box.hasClient());

        // Each input key is compared as a JsonElement with the output, and a failure names that
        // key; keys that appear only in the output are not checked.
        JsonObject written = JsonParser.parseString(WebsocketService.gson.toJson(message)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            assertEquals(field.getKey(), field.getValue(), written.get(field.getKey()));
        }
        // HTML escaping is off: the text goes out as it came.
        assertTrue(WebsocketService.gson.toJson(message).contains("\"<35>\""));
    }

    /** Firmware gates compare the text after the box string's last '/' with the build they need. */
    @Test
    public void firmwareGatesFollowTheBoxVersion() {
        TestingDeviceList tests = new TestingDeviceList();
        // At R087 the sequence holds a single test and no WiFi unit test.
        tests.buildTestSequence("STDUSB", "box/KB-1001/1.1-R087");
        assertFalse(tests.getTestMap().containsKey("TEST_UNIT_WIFI"));
        assertEquals(1, tests.getTestMap().size());

        tests.buildTestSequence("STDUSB", "box/KB-1001/1.1-R088");
        assertTrue(tests.getTestMap().containsKey("TEST_UNIT_WIFI"));
        // From R088 on the WiFi unit test is added, and it comes right after the first test in the
        // chain.
        assertEquals("TEST_UNIT_WIFI", tests.getTest().getNext().getCmd());

        // Without a '/' the whole string is the version.
        tests.buildTestSequence("STDUSB", "1.1-R090");
        // The version 1.1-R090, with no slash, is newer than R088 and also gets the WiFi unit
        // test.
        assertTrue(tests.getTestMap().containsKey("TEST_UNIT_WIFI"));
    }
}
