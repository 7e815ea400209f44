package com.braterix.common.cardutilities

import com.braterix.common.cardutilities.emv.EMVTag
import com.braterix.common.cardutilities.models.CardBrand
import com.braterix.common.cardutilities.models.Country
import com.braterix.common.cardutilities.models.Currency
import com.braterix.common.cardutilities.models.DeviceCardReadMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LookupsTest {

    @Test
    fun brandLookups() {
        assertEquals(CardBrand.Amex, CardBrand.fromString(" american express "))
        assertEquals(CardBrand.Unknown, CardBrand.fromString("DINERS"))
        assertEquals(CardBrand.Visa, CardBrand.getBrandFromAID(Country.USA, "A0000000031010"))
        // One RID, two brands depending on the country.
        assertEquals(CardBrand.Amex, CardBrand.getBrandFromAID(Country.CANADA, "A000000065"))
        assertEquals(CardBrand.Discover, CardBrand.getBrandFromAID(Country.USA, "A000000065"))
        assertEquals(CardBrand.Unknown, CardBrand.getBrandFromAID(Country.USA, "B000000000"))
        val tags = CardBrand.getAllTags()
        assertEquals(tags.toSet().size, tags.size)
        assertTrue(tags.containsAll(listOf("9F06", "4F", "50")))
    }

    @Test
    fun countryCurrencyAndReadMethodLookups() {
        assertEquals(Country.USA, Country.from(" usa "))
        assertEquals(Country.UNKNOWN, Country.from(" "))
        assertEquals(Country.INTERNATIONAL, Country.from("France"))
        assertEquals(Currency.USD, Currency.fromDisplayName(" usd"))
        assertEquals(Currency.ALL, Currency.fromDisplayName("All"))
        assertNull(Currency.fromDisplayName("EUR"))
        assertEquals(DeviceCardReadMethod.CARD_CHIP, DeviceCardReadMethod.from("Card Insert"))
        assertEquals(DeviceCardReadMethod.CARD_CONTACTLESS, DeviceCardReadMethod.from("CONTACTLESS"))
        assertEquals(DeviceCardReadMethod.UNKNOWN, DeviceCardReadMethod.from(" chip"))
    }

    @Test
    fun emvTagLookupsAndBcd() {
        assertEquals(EMVTag.APPLICATION_CRYPTOGRAM_9F26, EMVTag.fromTag("9f26"))
        assertNull(EMVTag.fromTag("FFFF"))
        val bytes = EMVTag.getAllTagsAsBytes()
        assertEquals(EMVTag.getAllTagsAsString().size, bytes.size)
        assertArrayEquals(byteArrayOf(0x9F.toByte(), 0x06), bytes[0])
    }
}
