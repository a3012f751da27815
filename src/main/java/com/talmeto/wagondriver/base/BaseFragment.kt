/*
 * A subclass of Fragment that adds no behaviour of its own.
 */
package com.talmeto.wagondriver.base

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
