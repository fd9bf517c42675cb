// Stand-in for the marketing SDK's shrunk core job callback (the SDK's core is not served here): told when a job's work is done.
package com.moengage.core.internal.g;

import com.moengage.core.internal.model.r;

public interface a_2
{
	void jobComplete(r jobInfo);
}
