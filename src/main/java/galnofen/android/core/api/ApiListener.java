/*
 * Receives the outcome of Api.execute: apiSuccess for a 2xx answer, apiFailed otherwise.
 */
package galnofen.android.core.api;

import java.util.List;

import galnofen.android.core.exception.GalnofenException;

public interface ApiListener {

    public void apiSuccess(Api api);

    public void apiFailed(Api api, List<GalnofenException> errors);
}
