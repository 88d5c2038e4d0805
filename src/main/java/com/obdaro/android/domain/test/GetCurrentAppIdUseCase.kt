/*
 * Returns the current app id by passing the call straight to the tester repository.
 */
package com.obdaro.android.domain.test

import android.content.Context
import com.obdaro.android.data.tester.TesterRepository
import javax.inject.Inject

class GetCurrentAppIdUseCase @Inject constructor(
    private val testerRepository: TesterRepository
){
    operator fun invoke(context: Context): String {
        return testerRepository.getCurrentAppId(context)
    }
}
