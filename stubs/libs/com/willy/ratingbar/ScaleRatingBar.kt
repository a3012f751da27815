// Stands in for the willy SimpleRatingBar's ScaleRatingBar (com.willy.ratingbar): the framework
// RatingBar, styled from the layout's android: attributes.
package com.willy.ratingbar

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

class ScaleRatingBar(context: Context, attrs: AttributeSet?) : RatingBar(context, attrs)
