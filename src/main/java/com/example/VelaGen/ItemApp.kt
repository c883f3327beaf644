/*
 * Draws a square, rounded, clickable tile that shows an icon, a white name and a smaller gray
 * description, with an optional long-press action. The icon comes from a loaded path when one is
 * given, otherwise from a drawable resource.
 */
package com.example.VelaGen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.bandReader.ui.theme.grayColor
import com.example.bandReader.ui.theme.itemColor

/**
 * Callers must pass a non-null iconPath or icon; with both null, the icon!! in the resource branch
 * throws.
 */
@Composable
fun ItemApp(
    modifier: Modifier = Modifier,
    name : String,
    description : String,
    icon : Int? = null,
    iconPath : String? = null,
    onClick : () -> Unit,
    onLongClick : (() -> Unit)? = null
){
    // The background and the Surface share the 14dp rounded shape and itemColor, so fill and clip
    // match. aspectRatio(1f) makes the height equal to the width the caller allows, so a tile
    // 120dp wide is also 120dp tall.
    Surface(
        modifier = modifier
            .background(itemColor, RoundedCornerShape(14.dp))
            .aspectRatio(1f)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            ),
        shape = RoundedCornerShape(14.dp),
        color = itemColor
    ) {
        // Children stack from the top and are centred, with 20dp, 20dp and 6dp gaps around the
        // icon, name and description.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(20.dp))

            // A loaded image path takes precedence over the drawable resource
            if (iconPath != null) {
                AsyncImage(
                    modifier = Modifier.width(58.dp),
                    model = iconPath,
                    contentDescription = null
                )
            } else {
                // This branch runs only when iconPath is null, so icon must be a valid drawable id
                // here; both branches keep the 58dp width.
                Image(
                    modifier = Modifier.width(58.dp),
                    painter = painterResource(icon!!),
                    contentDescription = null
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = name,
                color = Color.White,
                fontSize = 20.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = description,
                color = grayColor,
                fontSize = 12.sp
            )
        }
    }
}

@Preview
@Composable
fun ItemAppPreview(){
    MaterialTheme {
        // The preview gives only a drawable id, so it shows the resource branch and has no
        // long-click action.
        ItemApp(
            name = "App",
            description = "Description",
            icon = android.R.drawable.sym_def_app_icon,
            onClick = {}
        )
    }
}
