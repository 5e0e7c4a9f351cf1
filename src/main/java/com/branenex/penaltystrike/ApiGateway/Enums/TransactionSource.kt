/*
 * Maps transaction sources to integer codes, mixing codes below one hundred with a block from 101
 * to 104.
 */
package com.branenex.penaltystrike.ApiGateway.Enums

enum class TransactionSource(val value: Int) {
    FIRSTTIMEREWARD(101),
    DAILYREWARDDAY(102),
    REGISTERREWARD(103),
    HOURLYREWARD(104),
    DEBIT(1),
    CREDIT(2),
    DELETE(3),
    CONVERTFROMCOIN(53),
    PURCHASECOIN(52),
    CLASSICWINNING(11)
}
