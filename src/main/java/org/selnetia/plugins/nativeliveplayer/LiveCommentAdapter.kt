/*
 * Renders CommentItem rows in a RecyclerView using colors fixed when the adapter is built. The
 * constructor parses three optional hex strings once and falls back to built-in defaults.
 * onBindViewHolder then applies these colors to each row and picks the background by isArtist.
 * Updates go through ListAdapter's submitList and are diffed by DIFF_CALLBACK, so rows keep their
 * identity by id. Avatars load asynchronously through Coil's shared image loader with a circular
 * crop.
 */
package org.selnetia.plugins.nativeliveplayer

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import coil.util.CoilUtils

class LiveCommentAdapter(
    textColorHex: String?,
    commentBgColorHex: String?,
    artistBgColorHex: String?,
) :
        ListAdapter<CommentItem, LiveCommentAdapter.ViewHolder>(DIFF_CALLBACK) {

    private val textColor: Int
    private val commentBgColor: Int
    private val artistBgColor: Int

    init {
        val defaultTextColor = "#222222"
        val colorStringTextColor = textColorHex?: defaultTextColor
        // Color.parseColor throws on malformed input such as "#12345". The catch falls back to the
        // default, so a bad caller value never makes construction fail.
        textColor = try {
            Color.parseColor(colorStringTextColor)
        } catch (e: Exception) {
            Color.parseColor(defaultTextColor)
        }

        val defaultCommentBgColor = "#efefef"
        val colorStringCommentBgColor = commentBgColorHex?: defaultCommentBgColor
        commentBgColor = try {
            Color.parseColor(colorStringCommentBgColor)
        } catch (e: Exception) {
            Color.parseColor(defaultCommentBgColor)
        }

        val defaultArtistBgColor = "#f2b59f"
        val colorStringArtistBgColor = artistBgColorHex?: defaultArtistBgColor
        artistBgColor = try {
            Color.parseColor(colorStringArtistBgColor)
        } catch (e: Exception) {
            Color.parseColor(defaultArtistBgColor)
        }
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.commentAvatar)
        val userName: TextView = view.findViewById(R.id.commentUserName)
        val body: TextView = view.findViewById(R.id.commentBody)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CommentItem>() {
            // The same id means the same comment, so the row is updated in place instead of being
            // removed and inserted again.
            override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
                // Data-class equality compares all five fields, and any difference causes that row
                // to be rebound.
                return oldItem == newItem
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; parent is passed
        // only to supply layout params.
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.userName.text = item.userName
        holder.userName.setTextColor(textColor)
        holder.body.text = item.body
        holder.body.setTextColor(textColor)

        // Both branches set a color because a recycled holder keeps the previous row's background.
        if (item.isArtist) {
            holder.itemView.setBackgroundColor(artistBgColor)
        } else {
            holder.itemView.setBackgroundColor(commentBgColor)
        }

        // Cancel any pending load for a recycled view before binding the new avatar
        CoilUtils.dispose(holder.avatar)
        val avatarUrl = item.avatarUrl
        // A null or empty URL skips the request and shows the placeholder directly, which also
        // clears any image left over from a recycled row.
        if (!avatarUrl.isNullOrEmpty()) {
            val avatar = holder.avatar
            val loader: ImageLoader = Coil.imageLoader(avatar.context)
            val request = ImageRequest.Builder(avatar.context)
                    .data(avatarUrl)
                    .target(avatar)
                    .crossfade(true)
                    .transformations(CircleCropTransformation())
                    .placeholder(R.drawable.ic_user_profile)
                    .error(R.drawable.ic_user_profile)
                    .build()
            loader.enqueue(request)
        } else {
            holder.avatar.setImageResource(R.drawable.ic_user_profile)
        }
    }
}
