/*
 * Stores a list of comments with an order tag and paging state: hasMore, moreCount and moreTotal.
 * The order decides which end holds the oldest entry, index 0 for ASCENDING and the last index for
 * DESCENDING, as getOldest shows. synchronizeWith merges a freshly fetched page of the newest
 * comments into the list by comparing ids, treating larger ids as newer. append adds an older page
 * at the oldest end, truncate trims either end, and the lookup methods search through the nested
 * answer lists.
 */
package com.calvovia.fireader.classes;

import java.util.ArrayList;

public class ArticleCommentList extends ArrayList<ArticleComment>
{

    public OrderType order;
    public boolean hasMore = false;
    public int moreCount = 0;
    public int moreTotal = 0;

    public enum OrderType
    {
        ASCENDING,
        DESCENDING
    }

    public enum TruncateMode
    {
        NEWEST,
        OLDEST
    }

    public ArticleCommentList(OrderType type)
    {
        this.order = type;
    }

    /**
     * Recursive merge step. The cursor walks from the newest end toward the oldest while botList
     * is consumed from its newest end. Equal ids update the existing entry, a larger incoming id
     * is inserted, and a smaller one moves the cursor on. botList is modified in place.
     */
    private void synchronizeWithIndex(int topListScrolledIndex, ArticleCommentList botList)
    {
        if (this.order == OrderType.ASCENDING)
        {
            if (botList.size() == 0)
            {
                // When the fresh page is used up, this removes everything from the cursor down to
                // index 0, that is, the cursor entry and all older entries.
                for (int i = topListScrolledIndex; i >= 0; i--)
                    this.remove(i);

                //все комменты уже загружены
                this.hasMore = botList.hasMore;
                this.moreCount = botList.moreCount;
                this.moreTotal = botList.moreTotal;
            } else
            {
                // A cursor past the oldest end means all remaining incoming comments are older
                // than the list, so they are prepended.
                if (topListScrolledIndex == -1)
                {
                    this.addAll(0, botList);

                    this.hasMore = botList.hasMore;
                    this.moreCount = botList.moreCount;
                    this.moreTotal = botList.moreTotal;
                } else
                {
                    // Ascending trace: list [1,3,5] with page [3,4,5]. At cursor 2, id 5 matches.
                    // At cursor 1, id 4 is larger than 3 and is inserted, giving [1,3,4,5]. Id 3
                    // then matches and the page is empty, so the method returns.
                    ArticleComment botComm = botList.get(botList.size() - 1);
                    ArticleComment topComm = this.get(topListScrolledIndex);

                    if (botComm.id >= topComm.id)
                    {
                        //не синхронизировано
                        //удаляем самый нижний из списка
                        botList.remove(botComm);

                        //нашли коммент из нового списка в уже считанном
                        if (botComm.id == topComm.id)
                        {
                            //копируем рейтинг, автора, право удаления и дерево ответов
                            topComm.rating = botComm.rating;

                            topComm.authorId = botComm.authorId;
                            topComm.canDelete = botComm.canDelete;

                            topComm.answers = botComm.answers;

                            if (botList.size() == 0)
                            {
                                //если больше в новом списке ничего нет - выходим
                                if (topListScrolledIndex == 0)
                                {
                                    this.hasMore = botList.hasMore;
                                    this.moreCount = botList.moreCount;
                                    this.moreTotal = botList.moreTotal;
                                }

                                return;
                            }
                        } else
                        {
                            //иначе добавляем новый комментарий                            
                            this.add(topListScrolledIndex + 1, botComm);
                            // After an insert, the cursor stays in place so the next incoming
                            // comment is compared against the same entry.
                            synchronizeWithIndex(topListScrolledIndex, botList);
                            return;
                        }
                    }

                    // An entry missing from the fresh page is kept, and the cursor moves one step
                    // toward older comments.
                    synchronizeWithIndex(topListScrolledIndex - 1, botList);
                    return;
                }
            }

        } else //по убыванию
        {
            if (botList.size() == 0)
            {
                // In the descending case this drops the cursor entry and everything after it,
                // which are the older entries.
                while (this.size() > topListScrolledIndex)
                {
                    this.remove(topListScrolledIndex);
                }

                //все комменты уже загружены
                this.hasMore = botList.hasMore;
                this.moreCount = botList.moreCount;
                this.moreTotal = botList.moreTotal;
            } else
            {
                // A cursor at or past the end means the remaining incoming comments are older than
                // all entries, so they are appended.
                if (this.size() <= topListScrolledIndex)
                {
                    this.addAll(botList);

                    this.hasMore = botList.hasMore;
                    this.moreCount = botList.moreCount;
                    this.moreTotal = botList.moreTotal;
                } else
                {
                    // Descending trace: list [5,3,1] with page [5,4,3]. Id 5 matches at cursor 0.
                    // Id 4 is inserted at cursor 1, giving [5,4,3,1]. Id 3 matches at cursor 2,
                    // the page is empty, and the method returns. Only the answers are copied here,
                    // not the rating or the author.
                    ArticleComment botComm = botList.get(0);
                    ArticleComment topComm = this.get(topListScrolledIndex);

                    if (botComm.id >= topComm.id)
                    {
                        //не синхронизировано
                        //удаляем самый нижний из списка
                        botList.remove(botComm);

                        //нашли коммент из нового списка в уже считанном
                        if (botComm.id == topComm.id)
                        {
                            //копируем ответы
                            topComm.answers = botComm.answers;

                            if (botList.size() == 0)
                            {
                                //если больше в новом списке ничего нет - выходим
                                if (topListScrolledIndex == this.size() - 1)
                                {
                                    this.hasMore = botList.hasMore;
                                    this.moreCount = botList.moreCount;
                                    this.moreTotal = botList.moreTotal;
                                }

                                return;
                            }
                        } else
                        {
                            //иначе добавляем новый комментарий                            
                            this.add(topListScrolledIndex, botComm);
                        }
                    }

                    synchronizeWithIndex(topListScrolledIndex + 1, botList);
                    return;
                }
            }
        }
    }

    /**
     * The older page goes at the oldest end. The paging state is replaced by the page's state, not
     * accumulated.
     */
    public void append(ArticleCommentList commentList)
    {
        if (this.order == OrderType.ASCENDING)
        {
            this.addAll(0, commentList);
        } else
        {
            this.addAll(commentList);
        }

        this.hasMore = commentList.hasMore;
        this.moreCount = commentList.moreCount;
        this.moreTotal = commentList.moreTotal;
    }

    /**
     * This level is scanned fully before any answer list, so a top-level match wins. The tree is
     * then searched depth-first, one comment's answers at a time.
     */
    public ArticleComment getCommentById(long id, boolean searchTree)
    {
        for (ArticleComment comment : this)
        {
            if (comment.id == id)
            {
                return comment;
            }
        }

        if (searchTree)
        {
            for (ArticleComment comment : this)
            {
                ArticleComment found = comment.answers.getCommentById(id, true);
                if (found != null)
                    return found;
            }
        }

        return null;
    }

    //ищет список, которому принадлежит комментарий
    public ArticleCommentList getListByCommentId(long id)
    {
        if (this.getCommentById(id, false) != null)
            return this;

        for (ArticleComment comment : this)
        {
            ArticleCommentList found = comment.answers.getListByCommentId(id);
            if (found != null)
                return found;
        }

        return null;
    }

    public ArticleComment getOldest()
    {
        if (this.size() == 0)
            return null;

        if (this.order == OrderType.ASCENDING)
            return this.get(0);

        return this.get(this.size() - 1);
    }

    /**
     * Starts at the newest entry: the last index for ASCENDING, index 0 for DESCENDING. An empty
     * ascending list starts at -1, so the whole page is prepended.
     */
    public void synchronizeWith(ArticleCommentList botList)
    {
        int num = 0;

        //считаем не с низу, а с нужного места в списке
        if (this.order == OrderType.ASCENDING)
            num = this.size() - 1;

        synchronizeWithIndex(num, botList);
    }

    /**
     * Keeps count entries. A count of 0 or less, or a list that is already short enough, leaves
     * everything unchanged. Dropping the oldest entries marks more as available and adds the
     * removed number to moreTotal. For example, 30 entries with truncate(20, OLDEST) gives 10
     * removed and moreTotal increased by 10. Dropping the newest entries leaves the paging state
     * untouched.
     */
    public void truncate(int count, TruncateMode mode)
    {
        if (count <= 0)
            return;

        int remove_count = this.size() - count;
        if (remove_count <= 0)
        {
            return;
        }

        if (this.order == OrderType.ASCENDING)
        {
            if (mode == TruncateMode.OLDEST)
            {
                while (this.size() > count)
                {
                    this.remove(0);
                }

                this.hasMore = true;
                this.moreTotal += remove_count;
            } else
            {
                while (this.size() > count)
                {
                    this.remove(this.size() - 1);
                }
            }
        } else
        {
            if (mode == TruncateMode.NEWEST)
            {
                while (this.size() > count)
                {
                    this.remove(0);
                }
            } else
            {
                while (this.size() > count)
                {
                    this.remove(this.size() - 1);
                }

                this.hasMore = true;
                this.moreTotal += remove_count;
            }
        }
    }
}
