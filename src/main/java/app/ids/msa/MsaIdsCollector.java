/*
 * Receives identifiers from the MsaHelper callback, appends them to a shared StringBuilder when
 * non-empty, then releases a shared latch for a waiting thread.
 */
package app.ids.msa;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dallatro.sdk.core.thirdparty.msa.MsaHelper;

import java.util.concurrent.CountDownLatch;

/** MSA IDS collector. */
public final class MsaIdsCollector implements MsaHelper.AppIdsUpdater {
  public final CountDownLatch latch;
  public final StringBuilder builder;

  public MsaIdsCollector(CountDownLatch latch, StringBuilder builder) {
    this.latch = latch;
    this.builder = builder;
  }

  @Override
  public void OnIdsAvalid(@NonNull String ids) {
    if (!TextUtils.isEmpty(ids)) {
      builder.append(ids);
    }
    // The latch is counted down even for empty ids, so a waiter is released whether or not
    // anything was appended.
    latch.countDown();
  }
}
