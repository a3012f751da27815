/*
 * A screen that adds nothing to BaseActivity and takes all its behaviour from it.
 */
package com.talmeto.wagondriver.activity.pickup

import com.talmeto.wagondriver.base.BaseActivity

class PickupActivity : BaseActivity() {
}
