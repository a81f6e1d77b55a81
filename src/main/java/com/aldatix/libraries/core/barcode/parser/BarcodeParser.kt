package com.aldatix.libraries.core.barcode.parser

import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.min
import model.BarcodeElement
import model.BarcodeParseResult

/**
 * Keeps its lookup table and read cursor as object state, and every helper reads and advances
 * fromIndex, so calls to getResultOf must not overlap.
 */
internal object BarcodeParser {
    private const val ean128StartCode = "]C1"
    /**
     * ASCII group separator (0x1D), the character scanners send for FNC1 between GS1 elements.
     */
    private const val groupSeparator = '\u001D'
    /**
     * Used instead of the locale's separator so toBigDecimal reads values the same in every
     * locale.
     */
    private const val localeIndependentDecimalSeparator = "."
    private const val maxLengthOfData = 4
    private const val minLengthOfData = 1
    /**
     * Keys are element codes, and placeholder keys end in "d".
     */
    private var barcodeElements = HashMap<String, BarcodeElement>()
    /**
     * Read cursor into the string being parsed, reset at the start of every parse.
     */
    private var fromIndex = 0

    private fun date(from: String, pattern: String): Calendar {
        // SimpleDateFormat is lenient by default and uses the default locale and time zone, so
        // out-of-range fields such as month 13 roll over instead of failing.
        val simpleDateFormat = SimpleDateFormat(pattern)
        val date = simpleDateFormat.parse(from)
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar
    }

    private fun endOfMonth(calendar: Calendar): Calendar {
        // Changes the passed calendar in place and returns the same instance. getActualMaximum
        // accounts for leap years, e.g. Feb 2024 ends on the 29th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        return calendar
    }

    private fun getBarcodeElement(fromData: String, usingPlaceHolder: Boolean): BarcodeElement? {
        // Identifier lengths 1 to 4 inclusive, shortest first, so the first key that matches wins.
        for (i in minLengthOfData until maxLengthOfData + 1) {
            // Strict comparison: at least one data character must follow the identifier, so an
            // identifier at the very end of the input is never matched.
            if (fromIndex + i < fromData.length) {
                val elementCode = fromData.substring(fromIndex, fromIndex + i)
                val elementCodeToSearchFor = if (usingPlaceHolder) {
                    // The last character stands for the decimal count, e.g. "3103" is looked up as
                    // "310d".
                    elementCode.dropLast(1) + "d"
                } else {
                    elementCode
                }
                val item = barcodeElements[elementCodeToSearchFor]
                if (item != null) {
                    if (usingPlaceHolder) {
                        // The replaced digit becomes the decimal count, e.g. "3103" gives 3, and a
                        // non-digit gives 0. This writes into the map entry itself, which
                        // getResultOf rebuilds on every call.
                        item.decimals = elementCode.lastOrNull()?.toString()?.toIntOrNull() ?: 0
                    }
                    fromIndex += i
                    return item
                }
            }
        }

        // Exact keys are tried first, so "30" and "37" win over the "d" placeholder keys. The
        // placeholder pass runs only when no exact key of length 1 to 4 matches.
        if (!usingPlaceHolder) return getBarcodeElement(fromData, true)

        // No identifier matched in either pass, so three characters are skipped and parsing
        // resumes after them; those characters are dropped, not returned.
        fromIndex += 3
        return null
    }

    private fun getCodeOf(data: String, element: BarcodeElement): String {
        // normal case as [maxDataLength] + index does not exceed the length of the data string
        var endIndex = min(element.maxDataLength, data.length - fromIndex)
        // Without a separator this is a fixed read of up to maxDataLength characters, so a
        // variable-length value with no separator after it takes in the identifiers that follow.
        var code = data.substring(fromIndex, fromIndex + endIndex)

        if (element.hasGroupSeparator) {
            val separatorIndex = code.indexOf(groupSeparator)
            if (separatorIndex != -1) {
                endIndex = separatorIndex + 1
                code = data.substring(fromIndex, fromIndex + separatorIndex)
            }
        }

        // Advances past the value and, when one ended it, past the separator too.
        fromIndex += endIndex
        return code
    }

    private fun getNormalizedDate(dateString: String?): Calendar? {
        dateString ?: return null
        val format = "yyMMdd"
        // Day "00" means the last day of the month: "250200" is read as yyMM "2502" and moved to
        // 28 Feb 2025. Inputs of length 4 or 5 throw here and end in the catch of getResultOf.
        if (dateString.length > 3) {
            val dynamicMonth = dateString.substring(4, 6)
            if (dynamicMonth.contentEquals("00")) {
                val restOfDate = dateString.substring(0, 4)
                val alternativeFormat = "yyMM"
                return endOfMonth(date(restOfDate, alternativeFormat))
            }
        }

        return date(dateString, format)
    }

    private fun parse(data: String, removeSeparators: Boolean? = false): Map<String, String> {
        val barcodeElements = HashMap<String, String>()
        // Only true removes separators; false and null keep them.
        val preparedData = if (removeSeparators == true) data.replace(groupSeparator.toString(), "")
        else data

        // The "]C1" symbology prefix is removed so the first identifier starts at index 0.
        val dataToParse = if (preparedData.startsWith(ean128StartCode)) {
            preparedData.substring(ean128StartCode.length)
        } else preparedData

        // fromIndex is object state shared with the helpers, and it must be reset here because
        // getResultOf runs parse twice on one input.
        fromIndex = 0

        // Each turn advances fromIndex. A match consumes the identifier plus at least one data
        // character, and a miss skips three characters, so the loop always ends.
        while (fromIndex < dataToParse.length) {
            val barcodeElement = getBarcodeElement(dataToParse, false)

            barcodeElement?.let {
                val codeData = getCodeOf(dataToParse, it)

                codeData?.let { code ->
                    val normalizedCode = if (it.decimals > 0) {
                        // Inserts the decimal point counted from the right, e.g. "001250" with 3
                        // decimals gives "001.250". More decimals than characters throws, which
                        // getResultOf catches.
                        val first = code.substring(0, code.count() - it.decimals)
                        val second = code.substring(code.count() - it.decimals, code.count())
                        "$first$localeIndependentDecimalSeparator$second"
                    } else {
                        code
                    }
                    barcodeElements[it.code] = normalizedCode
                }

                if (codeData.length != it.maxDataLength && !it.isVariableLength) {
                    // clear map when a fixed-length value is read short
                    barcodeElements.clear()
                }
            }
        }

        return barcodeElements
    }

    private fun prepareBarcodeElements() {
        val numericType = BarcodeElement.Type.Numeric
        val alphaNumericType = BarcodeElement.Type.AlphaNumeric

        // Application identifiers for type numeric and complete (GS1)
        // SerialNumber for shipping packing
        barcodeElements["00"] = BarcodeElement("00", "SerialShippingContainerCode", 2, numericType, 18, false)

        // EAN for the trade unit, use only 14 digit from EAN codes like 8, 13, 14, 17 and 18 digits
        barcodeElements["01"] = BarcodeElement("01", "EAN-NumberOfTradingUnit", 2, numericType, 14, false)

        // EAN of the goods in the packing unit
        barcodeElements["02"] = BarcodeElement("02", "EAN-NumberOfTheWaresInTheShippingUnit", 2, numericType, 14, false)

        // Application identifiers for type alphanumeric with multiple values
        // Batch
        barcodeElements["10"] = BarcodeElement("10", "Charge_Number", 2, alphaNumericType, 20, true)

        // Production date (JJMMDD)
        barcodeElements["11"] = BarcodeElement("11", "ProducerDate_JJMMDD", 2, numericType, 6, false)

        // Due date (JJMMDD)
        barcodeElements["12"] = BarcodeElement("12", "DueDate_JJMMDD", 2, numericType, 6, false)

        // Pack date (JJMMDD)
        barcodeElements["13"] = BarcodeElement("13", "PackingDate_JJMMDD", 2, numericType, 6, false)

        // Minimum durability date (JJMMDD)
        barcodeElements["15"] = BarcodeElement("15", "MinimumDurabilityDate_JJMMDD", 2, numericType, 6, false)

        // Durability date (JJMMDD)
        barcodeElements["17"] = BarcodeElement("17", "ExpiryDate_JJMMDD", 2, numericType, 6, false)

        // Type
        barcodeElements["20"] = BarcodeElement("20", "ProductModel", 2, numericType, 2, false)

        // SerialNumber
        barcodeElements["21"] = BarcodeElement("21", "SerialNumber", 2, alphaNumericType, 20, true)

        // SecondaryCharge-Number / SecondaryDate
        barcodeElements["22"] = BarcodeElement("22", "HIBCCNumber", 2, alphaNumericType, 29, false)

        // Application identifiers for type alphanumeric with multiple values
        // Component
        barcodeElements["240"] = BarcodeElement("240", "PruductIdentificationOfProducer", 3, alphaNumericType, 30, true)

        // Additional product ID
        barcodeElements["241"] = BarcodeElement("241", "CustomerPartsNumber", 3, alphaNumericType, 30, true)

        // SerialNumber within SerialNumber module
        barcodeElements["250"] = BarcodeElement("250", "SerialNumberOfAIntegratedModule", 3, alphaNumericType, 30, true)

        // Order- / ReferenceNumber / Catalog-No
        barcodeElements["251"] = BarcodeElement("251", "ReferenceToTheBasisUnit", 3, alphaNumericType, 30, true)

        // GTIN consists only of digits
        barcodeElements["252"] = BarcodeElement("252", "GlobalIdentifierSerialisedForTrade", 3, numericType, 2, false)

        // Quantity
        barcodeElements["30"] = BarcodeElement("30", "AmountInParts", 2, numericType, 8, true)

        // Weight / Measures / volume / surface
        // Net weight Kilogram
        barcodeElements["310d"] = BarcodeElement("310d", "NetWeight_Kilogram", 4, numericType, 6, false)

        // Net measure Meter (length)
        barcodeElements["311d"] = BarcodeElement("311d", "Length_Meter", 4, numericType, 6, false)

        // Net measure Meter (Width)
        barcodeElements["312d"] = BarcodeElement("312d", "Width_Meter", 4, numericType, 6, false)

        // Net measure Meter (Heigth)
        barcodeElements["313d"] = BarcodeElement("313d", "Heigth_Meter", 4, numericType, 6, false)

        // Net measure Meter (surface)
        barcodeElements["314d"] = BarcodeElement("314d", "Surface_SquareMeter", 4, numericType, 6, false)

        // Net volume Liters
        barcodeElements["315d"] = BarcodeElement("315d", "NetVolume_Liters", 4, numericType, 6, false)

        // Net volume cubic meters
        barcodeElements["316d"] = BarcodeElement("316d", "NetVolume_CubicMeters", 4, numericType, 6, false)

        // Net weight pounds
        barcodeElements["320d"] = BarcodeElement("320d", "NetWeight_Pounds", 4, numericType, 6, false)

        // Net length inches
        barcodeElements["321d"] = BarcodeElement("321d", "Length_Inches", 4, numericType, 6, false)

        // Net length feet
        barcodeElements["322d"] = BarcodeElement("322d", "Length_Feet", 4, numericType, 6, false)

        // Net length yards
        barcodeElements["323d"] = BarcodeElement("323d", "Length_Yards", 4, numericType, 6, false)

        // Net width inches
        barcodeElements["324d"] = BarcodeElement("324d", "Width_Inches", 4, numericType, 6, false)

        // Net width feet
        barcodeElements["325d"] = BarcodeElement("325d", "Width_Feed", 4, numericType, 6, false)

        // Net width yards
        barcodeElements["326d"] = BarcodeElement("326d", "Width_Yards", 4, numericType, 6, false)

        // Net height inches
        barcodeElements["327d"] = BarcodeElement("327d", "Heigth_Inches", 4, numericType, 6, false)

        // Net height feet
        barcodeElements["328d"] = BarcodeElement("328d", "Heigth_Feed", 4, numericType, 6, false)

        // Net height yards
        barcodeElements["329d"] = BarcodeElement("329d", "Heigth_Yards", 4, numericType, 6, false)

        // Gross weight Kilogram
        barcodeElements["330d"] = BarcodeElement("330d", "GrossWeight_Kilogram", 4, numericType, 6, false)

        // Gross measure Meter (length)
        barcodeElements["331d"] = BarcodeElement("331d", "Length_Meter", 4, numericType, 6, false)

        // Gross measure Meter (Width)
        barcodeElements["332d"] = BarcodeElement("332d", "Width_Meter", 4, numericType, 6, false)

        // Gross measure Meter (Heigth)
        barcodeElements["333d"] = BarcodeElement("333d", "Heigth_Meter", 4, numericType, 6, false)

        // Gross measure Meter (surface)
        barcodeElements["334d"] = BarcodeElement("334d", "Surface_SquareMeter", 4, numericType, 6, false)

        // Gross volume Liters
        barcodeElements["335d"] = BarcodeElement("335d", "GrossVolume_Liters", 4, numericType, 6, false)

        // Gross volume cubic meter
        barcodeElements["336d"] = BarcodeElement("336d", "GrossVolume_CubicMeters", 4, numericType, 6, false)

        // Kilogram per square meter
        barcodeElements["337d"] = BarcodeElement("337d", "KilogramPerSquareMeter", 4, numericType, 6, false)

        // Gross weight pounds
        barcodeElements["340d"] = BarcodeElement("340d", "GrossWeight_Pounds", 4, numericType, 6, false)

        // Gross length inches
        barcodeElements["341d"] = BarcodeElement("341d", "Length_Inches", 4, numericType, 6, false)

        // Gross length feet
        barcodeElements["342d"] = BarcodeElement("342d", "Length_Feet", 4, numericType, 6, false)

        // Gross length yards
        barcodeElements["343d"] = BarcodeElement("343d", "Length_Yards", 4, numericType, 6, false)

        // Gross width inches
        barcodeElements["344d"] = BarcodeElement("344d", "Width_Inches", 4, numericType, 6, false)

        // Gross width feet
        barcodeElements["345d"] = BarcodeElement("345d", "Width_Feed", 4, numericType, 6, false)

        // Gross width yards
        barcodeElements["346d"] = BarcodeElement("346d", "Width_Yards", 4, numericType, 6, false)

        // Gross height inches
        barcodeElements["347d"] = BarcodeElement("347d", "Heigth_Inches", 4, numericType, 6, false)

        // Gross height feet
        barcodeElements["348d"] = BarcodeElement("348d", "Heigth_Feed", 4, numericType, 6, false)

        // Gross height yards
        barcodeElements["349d"] = BarcodeElement("349d", "Heigth_Yards", 4, numericType, 6, false)

        // Net surface inches
        barcodeElements["350d"] = BarcodeElement("350d", "Surface_SquareInches", 4, numericType, 6, false)

        // Net surface feet
        barcodeElements["351d"] = BarcodeElement("351d", "Surface_SquareFeet", 4, numericType, 6, false)

        // Net surface yards
        barcodeElements["352d"] = BarcodeElement("352d", "Surface_SquareYards", 4, numericType, 6, false)

        // Gross surface inches
        barcodeElements["353d"] = BarcodeElement("353d", "Surface_SquareInches", 4, numericType, 6, false)

        // Gross surface feet
        barcodeElements["354d"] = BarcodeElement("354d", "Surface_SquareFeed", 4, numericType, 6, false)

        // Gross surface yards
        barcodeElements["355d"] = BarcodeElement("355d", "Surface_SquareYards", 4, numericType, 6, false)

        // Net weight troy ounces
        barcodeElements["356d"] = BarcodeElement("356d", "NetWeight_TroyOunces", 4, numericType, 6, false)

        // Net volume ounces
        barcodeElements["357d"] = BarcodeElement("357d", "NetVolume_Ounces", 4, numericType, 6, false)

        // Net volume quarts
        barcodeElements["360d"] = BarcodeElement("360d", "NetVolume_Quarts", 4, numericType, 6, false)

        // Net volume gallons
        barcodeElements["361d"] = BarcodeElement("361d", "NetVolume_Gallonen", 4, numericType, 6, false)

        // Gross volume quarts
        barcodeElements["362d"] = BarcodeElement("362d", "GrossVolume_Quarts", 4, numericType, 6, false)

        // Gross volume gallons
        barcodeElements["363d"] = BarcodeElement("363d", "GrossVolume_Gallonen", 4, numericType, 6, false)

        // Net volume cubic inches
        barcodeElements["364d"] = BarcodeElement("364d", "NetVolume_CubicInches", 4, numericType, 6, false)

        // Net volume cubic feet
        barcodeElements["365d"] = BarcodeElement("365d", "NetVolume_CubicFeet", 4, numericType, 6, false)

        // Net volume cubic yards
        barcodeElements["366d"] = BarcodeElement("366d", "NetVolume_CubicYards", 4, numericType, 6, false)

        // Gross volume cubic inches
        barcodeElements["367d"] = BarcodeElement("367d", "GrossVolume_CubicInches", 4, numericType, 6, false)

        // Gross volume cubic feet
        barcodeElements["368d"] = BarcodeElement("368d", "GrossVolume_CubicFeet", 4, numericType, 6, false)

        // Gross volume cubic yards
        barcodeElements["369d"] = BarcodeElement("369d", "GrossVolume_CubicYards", 4, numericType, 6, false)

        // Order quantity
        barcodeElements["37"] = BarcodeElement("37", "QuantityInParts", 2, numericType, 8, true)

        // Value / currency
        // Price value amount, without leading three Digit ISO currency code
        barcodeElements["390d"] = BarcodeElement("390d", "AmountDue_DefinedValutaBand", 4, numericType, 15, true)

        // Price value amount, with leading three Digit ISO currency code
        barcodeElements["391d"] = BarcodeElement("391d", "AmountDue_WithISOValutaCode", 4, numericType, 18, true)

        barcodeElements["392d"] = BarcodeElement("392d", "BePayingAmount_DefinedValutaBand", 4, numericType, 15, true)

        barcodeElements["393d"] = BarcodeElement("393d", "BePayingAmount_WithISOValutaCode", 4, numericType, 18, true)

        //Address / Zip Code / regional data
        // Goods Recipient at national jurisdicitory
        barcodeElements["400"] = BarcodeElement("400", "JobNumberOfGoodsRecipient", 3, alphaNumericType, 30, true)

        // Shipping number
        barcodeElements["401"] = BarcodeElement("401", "ShippingNumber", 3, alphaNumericType, 30, true)

        //Consignment Number
        barcodeElements["402"] = BarcodeElement("402", "DeliveryNumber", 3, numericType, 17, false)

        // Shipping method / route
        barcodeElements["403"] = BarcodeElement("403", "RoutingCode", 3, alphaNumericType, 30, true)

        //EAN / filial number of the Goods Recipient
        barcodeElements["410"] = BarcodeElement("410", "EAN_UCC_GlobalLocationNumber(GLN)_GoodsRecipient", 3, numericType, 13, false)

        //EAN / filial number for the statement recipient
        barcodeElements["411"] = BarcodeElement("411", "EAN_UCC_GlobalLocationNumber(GLN)_InvoiceRecipient", 3, numericType, 13, false)

        //EAN / filial number for distributors
        barcodeElements["412"] = BarcodeElement("412", "EAN_UCC_GlobalLocationNumber(GLN)_Distributor", 3, numericType, 13, false)

        //EAN / conducting
        barcodeElements["413"] = BarcodeElement("413", "EAN_UCC_GlobalLocationNumber(GLN)_FinalRecipient", 3, numericType, 13, false)

        //EAN / filial number of the physical regional
        barcodeElements["414"] = BarcodeElement("414", "EAN_UCC_GlobalLocationNumber(GLN)_PhysicalLocation", 3, numericType, 13, false)

        //EAN / protection for the invoice of the participant
        barcodeElements["415"] = BarcodeElement("415", "EAN_UCC_GlobalLocationNumber(GLN)_ToBilligParticipant", 3, numericType, 13, false)

        //ZIP-Code without standardized country code
        barcodeElements["420"] = BarcodeElement("420", "ZipCodeOfRecipient_withoutCountryCode", 3, alphaNumericType, 20, true)

        //ZIP code has the standardized country code added
        barcodeElements["421"] = BarcodeElement("421", "ZipCodeOfRecipient_withCountryCode", 3, alphaNumericType, 12, true)

        //Country code of the goods in the ISO 3166 format
        barcodeElements["422"] = BarcodeElement("422", "BasisCountryOfTheWares_ISO3166Format", 3, numericType, 3, false)

        // Military identifiers
        barcodeElements["7001"] = BarcodeElement("7001", "Nato Stock Number", 4, numericType, 13, false)

        // Role products for the fashion industry
        barcodeElements["8001"] = BarcodeElement("8001", "RolesProducts", 4, numericType, 14, false)

        // Individual mobile phone identifier
        barcodeElements["8002"] = BarcodeElement("8002", "SerialNumberForMobilePhones", 4, alphaNumericType, 20, true)

        // Global returnable Asset Identifier (GRAI)
        barcodeElements["8003"] = BarcodeElement("8003", "GlobalReturnableAssetIdentifier", 4, alphaNumericType, 34, true)

        // Global individual Asset Identifier (GIAI)
        barcodeElements["8004"] = BarcodeElement("8004", "GlobalIndividualAssetIdentifier", 4, numericType, 30, true)

        // Price of a measuring unit
        barcodeElements["8005"] = BarcodeElement("8005", "SalesPricePerUnit", 4, numericType, 6, false)

        // Identification of a product component
        barcodeElements["8006"] = BarcodeElement("8006", "IdentifikationOfAProductComponent", 4, numericType, 18, false)

        // IBAN
        barcodeElements["8007"] = BarcodeElement("8007", "IBAN", 4, alphaNumericType, 30, true)

        // Production time
        barcodeElements["8008"] = BarcodeElement("8008", "DataAndTimeOfManufacturing", 4, numericType, 12, true)

        // Service-Relation-Number GSRN
        barcodeElements["8018"] = BarcodeElement("8018", "GlobalServiceRelationNumber", 4, numericType, 18, false)

        // Bill number / device number
        barcodeElements["8020"] = BarcodeElement("8020", "NumberBillCoverNumber", 4, alphaNumericType, 25, false)

        barcodeElements["8100"] = BarcodeElement("8100", "CouponExtendedCode_NSC_offerCcode", 4, numericType, 10, false)

        barcodeElements["8101"] = BarcodeElement("8101", "CouponExtendedCode_NSC_offerCcode_EndOfOfferCode", 4, numericType, 14, false)

        barcodeElements["8102"] = BarcodeElement("8102", "CouponExtendedCode_NSC", 4, numericType, 6, false)

        //Information one for bilaterally agreed applications
        barcodeElements["90"] = BarcodeElement("90", "InformationForBilateralCoordinatedApplications", 2, alphaNumericType, 30, true)
    }

    /**
     * Every path returns a result. Input that cannot be read comes back as a result holding only
     * the input string.
     */
    fun getResultOf(data: String): BarcodeParseResult? {
        // Rebuilt on every call, which replaces the entries and so drops decimal counts written by
        // earlier parses.
        prepareBarcodeElements()

        // codes longer than 14 characters are parsed as application identifiers
        if (data.length > 14) {
            // Brackets from the human-readable form are stripped, so "(01)04012345678901(10)AB"
            // parses the same as "0104012345678901" followed by "10AB".
            val rawCode = data
                .replace("(", "", true)
                .replace(")", "", true)
            return try {
                // Two passes over the same input: the first keeps group separators so
                // variable-length values end at them, the second removes them. The fields below
                // take the first-pass value unless it contains a separator, and otherwise fall
                // back to the second pass.
                val parsedElements = parse(rawCode)
                val parsedElementsWithoutGroupSeparator = parse(rawCode, true)
                // Only the first pass decides emptiness; if it found nothing, the raw input is
                // returned even when the second pass found elements.
                if (parsedElements.isEmpty()) BarcodeParseResult(data)
                else {
                    val expirationDate = getNormalizedDate(parsedElements["17"])?.time
                        ?: getNormalizedDate(parsedElementsWithoutGroupSeparator["17"])?.time
                    val minimumDurabilityDate = getNormalizedDate(parsedElements["15"])?.time
                        ?: getNormalizedDate(parsedElementsWithoutGroupSeparator["15"])?.time

                    // AI "01" is preferred; "02" is used only when the first pass has no "01"
                    // value.
                    val productIdentificationOfProducer = if (parsedElements["01"] != null) {
                        parsedElements["01"]?.takeIf { !it.contains(groupSeparator) }
                            ?: parsedElementsWithoutGroupSeparator["01"]
                    } else {
                        parsedElements["02"]?.takeIf { !it.contains(groupSeparator) }
                            ?: parsedElementsWithoutGroupSeparator["02"]
                    }
                    val batch = parsedElements["10"]?.takeIf { !it.contains(groupSeparator) }
                        ?: parsedElementsWithoutGroupSeparator["10"]
                    // A non-numeric value makes toBigDecimal throw, and the whole result then
                    // falls back to the raw input, e.g. "001.250" is read as 1.250.
                    val weightInKilogram = parsedElements["310d"]?.takeIf { !it.contains(groupSeparator) }?.toBigDecimal()
                        ?: parsedElementsWithoutGroupSeparator["310d"]?.toBigDecimal()
                    val weightInParts = parsedElements["37"]?.takeIf { !it.contains(groupSeparator) }?.toBigDecimal()
                        ?: parsedElementsWithoutGroupSeparator["37"]?.toBigDecimal()
                    val gtin13 = parsedElements["02"]?.takeIf { !it.contains(groupSeparator) }
                        ?: parsedElementsWithoutGroupSeparator["02"]
                    val serialNumber = parsedElements["00"]?.takeIf { !it.contains(groupSeparator) }
                        ?: parsedElementsWithoutGroupSeparator["00"]

                    BarcodeParseResult(
                        productIdentificationOfProducer,
                        batch,
                        expirationDate,
                        weightInKilogram,
                        weightInParts,
                        minimumDurabilityDate,
                        gtin13,
                        serialNumber
                    )
                }
            } catch (e: Exception) {
                // Any failure in parsing, date reading or number conversion returns only the raw
                // input; values already read are discarded.
                BarcodeParseResult(data)
            }
        }

        // codes at Grocers (13 digits) consist Product selling prices
        else if (data.length == 13 && (data.startsWith("2") || data.startsWith("02"))) {
            // Example "2123450012490": PLU "212345", and price digits at indexes 7 to 11, "01249",
            // give 1.249. Index 6 and the last digit are not read.
            val plu = data.subSequence(0, 6).toString()
            val priceRaw = data.subSequence(7, 12).toString()
            val first = priceRaw.substring(0, priceRaw.count() - 3)
            val second = priceRaw.substring(priceRaw.count() - 3, priceRaw.count())
            return try {
                // Non-digit price characters make toBigDecimal throw, which returns the raw input.
                val sellingPrice = (first + localeIndependentDecimalSeparator + second).toBigDecimal()
                BarcodeParseResult(
                    gtin = data,
                    sellingPriceWithThreeDecimals = sellingPrice,
                    pluPriceSellingUnit = plu
                )
            } catch (e: Exception) {
                BarcodeParseResult(data)
            }
        }
        // 14 digit codes starting with 0 also carry the code without the leading 0
        else if (data.length == 14 && data.startsWith("0")) {
            val upc = data.substring(1)
            return BarcodeParseResult(
                gtin = data,
                pluPriceSellingUnit = upc
            )
        } else {
            return BarcodeParseResult(data)
        }
    }
}
