/*
 * Returns the proxy loaded by TesterRepository for the given context, or null.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import com.obdaro.android.data.tester.TesterRepository
import java.net.Proxy
import javax.inject.Inject

class GetTesterProxyUseCase @Inject constructor(private val repository: TesterRepository) {
  operator fun invoke(context: Context): Proxy? {
    return repository.loadProxy(context)
  }
}
