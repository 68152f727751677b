package app.velvilin.shared

object SportsMafiaSeatOrderRules {
    // Возвращает следующее место по кругу после указанного.
    fun nextSeatNumber(after: Int): Int {
        return seatNumberAtOffset(startSeatNumber = after, offset = 1)
    }

    // Возвращает место, отстоящее на заданный шаг по кругу от стартового.
    fun seatNumberAtOffset(
        startSeatNumber: Int,
        offset: Int
    ): Int {
        // Kotlin % keeps the sign of the dividend, so floorMod is used to map any input into 0..9.
        // A start seat of 0 is therefore treated as seat 10.
        val startSeatIndex = (startSeatNumber - 1).floorMod(SportsMafiaRules.tableSize)
        // Both terms are below 10, so their sum is at most 18 and one more % is enough. Example:
        // start 10, offset 1 gives (9 + 1) % 10 = 0, which is seat 1. Start 1, offset -1 gives (0
        // + 9) % 10 = 9, which is seat 10.
        val seatIndex = (startSeatIndex + offset.floorMod(SportsMafiaRules.tableSize)) %
            SportsMafiaRules.tableSize
        return seatIndex + 1
    }

    private fun Int.floorMod(modulus: Int): Int {
        val result = this % modulus
        return if (result < 0) result + modulus else result
    }
}
