/*
 * Pins the user-facing Russian texts that the error dictionaries and response parsers produce for
 * device replies. DeviceCmdErrorDict maps command error keys, optionally filling in a channel
 * count. DeviceErrorDict maps numeric fault codes and formats weekday plus time.
 * DeviceResponseParser and RozParser pull an error out of raw JSON and fall back to a fixed text
 * when nothing usable is found.
 */
package com.example.relebot.domain

import com.example.relebot.domain.dict.DeviceCmdErrorDict
import com.example.relebot.domain.dict.DeviceErrorDict
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.parser.RozParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorDictsTest {

    @Test
    fun commandErrorTextsUseRcOnlyWhenPositive() {
        // The rc argument enters the text only when it is above zero; with rc 0 the generic
        // wording is returned.
        assertEquals("Pin должен быть от 1 до 4", DeviceCmdErrorDict.text("bad_pin", 4))
        assertEquals("Неверный pin", DeviceCmdErrorDict.text("bad_pin", 0))
        // The lookup key may contain a space.
        assertEquals("NTP недоступен без WiFi", DeviceCmdErrorDict.text("ntp unavailable"))
        // An unknown key is returned unchanged as its own text.
        assertEquals("xyz", DeviceCmdErrorDict.text("xyz"))
    }

    @Test
    fun faultCodesDaysAndTimeFormat() {
        // Codes 0x0F and 0xFF map to an empty string, while a code with no entry, such as 19, gets
        // a generic text with the number in brackets.
        assertEquals(listOf("Ошибка WiFi", "", "", "Память пояса повреждена, применён UTC+3", "Неизвестная ошибка (19)"),
            listOf(0, 0x0F, 0xFF, 18, 19).map { DeviceErrorDict.text(it) })
        // Only codes with a real message count as displayable, so 0x0F, 0xFF and the unknown 19
        // are all false.
        assertEquals(listOf(true, false, false, false), listOf(18, 0x0F, 0xFF, 19).map { DeviceErrorDict.isDisplayable(it) })
        // Out-of-range hours and minutes are clamped: 25 becomes 23 and 70 becomes 59. Day index 2
        // is Wednesday, counting Monday as 0.
        assertEquals("Ср 23:59", DeviceErrorDict.formatTime(2, 25, 70))
        // Single-digit hours and minutes are zero-padded to two digits.
        assertEquals("Вс 07:05", DeviceErrorDict.formatTime(6, 7, 5))
        // A day index past Sunday (6) yields "?".
        assertEquals("?", DeviceErrorDict.dayName(7))
    }

    @Test
    fun responseErrorDetectionAndText() {
        // A null body, a status other than "done" and text that does not parse all count as
        // errors.
        assertTrue(DeviceResponseParser.hasDeviceError(null))
        assertTrue(DeviceResponseParser.hasDeviceError("""{"status":"Timeout"}"""))
        assertTrue(DeviceResponseParser.hasDeviceError("bad"))
        assertFalse(DeviceResponseParser.hasDeviceError("""{"status":"done","ok":1}"""))
        assertTrue(DeviceResponseParser.isWriteSuccess("""{"ok":1}"""))
        // A known error key wins over the result field and is translated through the dictionary.
        assertEquals("Таймаут ожидания сигнала", DeviceResponseParser.errorText("""{"error":"ir_timeout","result":"r"}"""))
        // Without an error key, result is used ahead of status.
        assertEquals("busy", DeviceResponseParser.errorText("""{"result":"busy","status":"s"}"""))
        // An unparseable body falls back to the generic device-error text.
        assertEquals("ошибка устройства", DeviceResponseParser.errorText("garbage"))
        // RozParser takes rc from the same JSON object, so the bad_pin text names 5 here.
        assertEquals("Pin должен быть от 1 до 5", RozParser.errorMessage("""{"error":"bad_pin","rc":5}"""))
        assertEquals("stale", RozParser.errorMessage("""{"status":"stale"}"""))
        // A blank body gives the generic text rather than an exception.
        assertEquals("ошибка устройства", RozParser.errorMessage(" "))
    }
}
